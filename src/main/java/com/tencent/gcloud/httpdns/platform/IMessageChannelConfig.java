package com.tencent.gcloud.httpdns.platform;

/**
 * How the game engine host is reached: its native class and its Unity object.
 */
public interface IMessageChannelConfig {
    Class<?> getJniClass();

    String getUnityGameObjectName();
}
