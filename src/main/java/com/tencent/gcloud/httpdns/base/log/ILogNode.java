package com.tencent.gcloud.httpdns.base.log;

/**
 * One log sink; priorities are those of android.util.Log.
 */
public interface ILogNode {
    void println(int priority, String tag, String msg, Throwable tr);
}
