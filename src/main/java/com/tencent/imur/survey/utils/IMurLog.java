/*
 * Thin wrapper over android.util.Log with one shared timer: begin stores the current time, and end
 * logs the milliseconds elapsed since then under the performance tag.
 */
package com.tencent.imur.survey.utils;

import android.util.Log;

public class IMurLog {
    private static long beginTs = 0;

    public static void begin() {
        beginTs = System.currentTimeMillis();
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
    /**
     * Logs only the exception's message, without a stack trace.
     */
    public static void e(String tag, Exception e) {
        Log.e(tag, e.getMessage());
    }

    /**
     * If begin was never called, beginTs is 0 and the figure is milliseconds since the epoch.
     */
    public static void end() {
        long ts = System.currentTimeMillis() - beginTs;
        d("performance", "WebView load url Consume: " + ts + "ms");
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
