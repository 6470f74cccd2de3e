/*
 * Reads remote integer settings through an optional provider, falling back to fixed defaults when
 * none is set: 1 for hdns_4a_retry_ctl, 3 for hdns_retry_ctl and 1 for useHttpDns. The last two
 * also replace out-of-range provider values with those defaults, while hdns_4a_retry_ctl is passed
 * through as the provider returns it.
 */
package config;

import com.tencent.gcloud.httpdns.core.config.IRemoteConfigProvider;

/**
 * 动态配置
 * @see com.tencent.gcloud.httpdns.core.config.IRemoteConfigProvider
 */
final class RemoteConfigHolder {

    private static IRemoteConfigProvider provider = null;

    static void setProvider(final IRemoteConfigProvider provider) {
        RemoteConfigHolder.provider = provider;
    }

    static int getRetryCtl4a() {
        if (null == provider) {
            return 1;
        }
        return provider.getInt("hdns_4a_retry_ctl", 1);
    }

    static int getRetryCtl() {
        if (null == provider) {
            return 3;
        }
        int value = provider.getInt("hdns_retry_ctl", 3);
        if (!HttpDnsConfig.isValidRetryCount(value)) {
            value = 3;
        }
        return value;
    }

    static int getUseHttpDns() {
        if (null == provider) {
            return 1;
        }
        int value = provider.getInt("useHttpDns", 1);
        if (!HttpDnsConfig.isValidUseHttpDns(value)) {
            value = 1;
        }
        return value;
    }



}
