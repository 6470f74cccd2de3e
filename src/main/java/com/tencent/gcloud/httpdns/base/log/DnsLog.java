package com.tencent.gcloud.httpdns.base.log;

import android.util.Log;

import log.LogDispatcher;

import java.util.Locale;

/**
 * Formats messages at or above the log level and hands them to LogDispatcher's nodes.
 */
public final class DnsLog {
    private static final String TAG = "HttpDns";
    private static volatile int sLogLevel = Log.INFO;

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void addLogNode(ILogNode node) {
        LogDispatcher.addLogNode(node);
    }

    public static int getLogNodeListSize() {
        return LogDispatcher.getNodeCount();
    }

    public static void d(String format, Object... args) {
        println(Log.DEBUG, null, format, args);
    }

    public static void i(String format, Object... args) {
        println(Log.INFO, null, format, args);
    }

    public static void w(Throwable tr, String format, Object... args) {
        println(Log.WARN, tr, format, args);
    }

    public static void e(Throwable tr, String format, Object... args) {
        println(Log.ERROR, tr, format, args);
    }

    private static void println(int priority, Throwable tr, String format, Object[] args) {
        if (priority < sLogLevel) {
            return;
        }
        String msg = (args == null || args.length == 0) ? format : String.format(Locale.US, format, args);
        LogDispatcher.println(priority, TAG, msg, tr);
    }
}
