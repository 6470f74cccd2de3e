package com.tencent.gcloud.httpdns.config;

import com.tencent.gcloud.httpdns.core.config.IRemoteConfigProvider;

/**
 * Bridge to the hosting core SDK's remote settings. That host is not here, so every key keeps its
 * default.
 */
public final class GCloudCoreRemoteConfigProvider implements IRemoteConfigProvider {
    @Override
    public int getInt(String key, int defaultValue) {
        return defaultValue;
    }
}
