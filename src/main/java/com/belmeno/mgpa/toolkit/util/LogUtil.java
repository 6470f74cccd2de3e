package com.belmeno.mgpa.toolkit.util;

import android.util.Log;

/**
 * Logging front for the SDK; an empty tag falls back to the SDK's tag.
 */
public class LogUtil {
    private static final String TAG = "MGPA";

    private static String tag(String tag) {
        return tag == null || tag.isEmpty() ? TAG : tag;
    }

    public static void d(String tag, String msg) {
        Log.d(tag(tag), String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag(tag), String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag(tag), String.valueOf(msg));
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
}
