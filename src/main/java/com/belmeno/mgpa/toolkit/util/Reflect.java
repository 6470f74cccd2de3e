package com.belmeno.mgpa.toolkit.util;

/**
 * Reflection through jOOR: onClass(...).call(staticMethod, args...).get(); a missing class throws.
 */
public class Reflect {
    private final org.joor.Reflect reflect;

    private Reflect(org.joor.Reflect reflect) {
        this.reflect = reflect;
    }

    public static Reflect onClass(String name) {
        return new Reflect(org.joor.Reflect.onClass(name));
    }

    public static Reflect onClass(Class<?> clazz) {
        return new Reflect(org.joor.Reflect.onClass(clazz));
    }

    public Reflect call(String name, Object... args) {
        return new Reflect(reflect.call(name, args));
    }

    public <T> T get() {
        return reflect.get();
    }
}
