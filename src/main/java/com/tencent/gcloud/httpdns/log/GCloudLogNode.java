package com.tencent.gcloud.httpdns.log;

import com.tencent.gcloud.httpdns.base.log.ILogNode;

/**
 * Bridge to the hosting core SDK's logger. That host is not here, so lines go nowhere.
 */
public final class GCloudLogNode implements ILogNode {
    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
    }
}
