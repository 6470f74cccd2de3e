package com.tencent.gcloud.httpdns.test;

import com.tencent.gcloud.httpdns.base.log.ILogNode;

/**
 * Bridge that hands log lines to the game engine's test harness. That host is not here, so lines
 * go nowhere.
 */
public final class TestLogPublisher implements ILogNode {
    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
    }
}
