package com.tencent.gcloud.httpdns.core.config;

/**
 * Remote settings, read by key.
 */
public interface IRemoteConfigProvider {
    int getInt(String key, int defaultValue);
}
