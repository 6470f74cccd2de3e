package com.tencent.gcloud.httpdns.platform;

/**
 * Bridge to the game engine's message channel. That host is not here, so install does nothing.
 */
public final class Platform {
    public static void install(IMessageChannelConfig config) {
    }
}
