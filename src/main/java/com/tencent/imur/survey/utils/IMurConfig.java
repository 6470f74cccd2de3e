/*
 * Holds the survey's JSON configuration in one static object and exposes typed getters that fall
 * back to defaults for missing, null or empty fields. The object starts empty, so every getter
 * returns its default until setConfig installs new JSON. Colors are read as #RRGGBBAA strings and
 * returned as Android ARGB ints.
 */
package com.tencent.imur.survey.utils;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class IMurConfig {

    private static final String TAG = "IMurConfig";
    private static JSONObject config;
    private static String ENV_PRODUCTION = "production";
    private static String ENV_TEST = "test";

    static {
        try {
            config = new JSONObject("{}");
        } catch (JSONException e) {
            IMurLog.e(TAG, e.getMessage());
        }
    }

    /**
     * An empty string resets the config to an empty object. Null input or malformed JSON throws
     * inside the try, is logged, and leaves the previous config in place.
     */
    public static void setConfig(String newConf) {
        try {
            if (newConf.isEmpty()) {
                newConf = "{}";
            }

            config = new JSONObject(newConf);
        } catch (Exception e) {
            IMurLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Only the exact value test selects the test environment. A missing field, production, or any
     * other string such as staging counts as production.
     */
    public static boolean isProductionEnv() {
        String env = getString("surveyEnv", ENV_PRODUCTION);

        if (ENV_PRODUCTION.equals(env)) {
            return true;
        }

        return !ENV_TEST.equals(env);
    }

    public static boolean enableMask() {
        return config.optBoolean("mask", false);
    }

    public static boolean enableCache() {
        return config.optBoolean("enableCache", false);
    }

    public static double getPopupHeightRatio() {
        return config.optDouble("popupHeightRatio", 0.85);
    }

    public static int getPrimaryColor() {
        String color = getString("primaryColor", "#18C68AFF");
        return rgbaToArgb(color);
    }

    public static int getBackgroundColor() {
        String color = getString("bgColor", "#FFFFFFFF");
        return rgbaToArgb(color);
    }
    public static int getLoadingColor() {
        String color = getString("loadingColor", "#FFFFFFFF");
        return rgbaToArgb(color);
    }

    /**
     * isNull is true both for an absent key and for an explicit JSON null, and an empty string is
     * handled the same way, so each of these returns def.
     */
    private static String getString(String field, String def) {
        if (config.isNull(field)) {
            return def;
        }

        String str = config.optString(field, def);

        if (str.isEmpty()) {
            return def;
        }

        return str;
    }

    /**
     * Color.parseColor reads eight hex digits as AARRGGBB, so the string's last byte, its alpha,
     * lands lowest, and the shifts rotate it to the top. For #18C68AFF: parsed 0x18C68AFF, shifted
     * left 24 gives 0xFF000000, unsigned right 8 gives 0x0018C68A, and combined the result is
     * 0xFF18C68A. A malformed string makes parseColor throw IllegalArgumentException to the
     * caller.
     */
    private static int rgbaToArgb(String color) {
        int rgba = Color.parseColor(color);
        return (rgba << 24) | (rgba >>> 8);
    }

}
