package com.tencent.gcloud.httpdns.base.log;

import android.util.Log;

/**
 * Writes to logcat.
 */
public final class AndroidLogNode implements ILogNode {
    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        Log.println(priority, tag, tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr));
    }
}
