package common;

public final class Constants {
    public static final String[] EMPTY = new String[0];
}
