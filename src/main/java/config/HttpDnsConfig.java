/*
 * Exposes static getters and setters over ConfigStore fields and over values fetched through
 * RemoteConfigHolder. Setters ignore empty or non-positive input and trim strings before storing.
 * Setting the DNS id also sets useAltServer, which both URL builders and the resolver's result
 * parsing read, so the id should be set before URLs are built.
 */
package config;

import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.gcloud.httpdns.base.log.DnsLog;
import com.tencent.gcloud.httpdns.core.config.IRemoteConfigProvider;

/**
 * 记录配置, 配置加载, 配置设置
 */
public final class HttpDnsConfig {

    /**
     * True whenever the DNS id is anything other than "1"; it starts false to match the default id
     * "1".
     */
    private static boolean useAltServer = false;

    public static String getAppId() {
        return ConfigStore.appId;
    }

    /**
     * Returns "" for an empty encrypted domain; otherwise it passes the current server choice and
     * DNS id to UrlBuilder.
     */
    public static String buildV4Url(final String encryptDomain) {
        String v4Url = "";
        if(!TextUtils.isEmpty(encryptDomain)){
            v4Url = UrlBuilder.buildV4Url(useAltServer, encryptDomain, ConfigStore.dnsId);
        }
        return v4Url;
    }

    /**
     * Set AppId.
     *
     * @param appId New appId.
     */
    public static void setAppId(final String appId) {
        if (!TextUtils.isEmpty(appId)) {
            // Stored trimmed, so " abc " becomes "abc"; an empty argument leaves the previous id
            // in place.
            ConfigStore.appId = appId.trim();
        }
    }

    /**
     * Set QCloudId.
     *
     * @param qcloudId New qcloudId.
     */
    public static void setDnsId(final String qcloudId) {
        if (TextUtils.isEmpty(qcloudId)) {
            return;
        }
        ConfigStore.dnsId = qcloudId.trim();
        // Example: " 1 " trims to "1" and sets false, while "42" sets true.
        useAltServer = !"1".equals(ConfigStore.dnsId);
    }

    public static void saveConfig(final String newConfig) {
        // Input parameters check.
        if (TextUtils.isEmpty(newConfig)) {
            return;
        }

        // Empty input is ignored, so this method never stores an empty config.
        ConfigStore.writeStoredConfig(newConfig.trim());
    }

    public static void setFallbackHost(final String host) {
        if (TextUtils.isEmpty(host)) {
            return;
        }
        // Until this is set, getFallbackHost returns the literal text "NULL" from ConfigStore, not
        // a null reference.
        ConfigStore.fallbackHost = host.trim();
    }

    public static String getFallbackHost() {
        return ConfigStore.fallbackHost;
    }

    public static int getTimeoutMs() {
        return ConfigStore.timeoutMs;
    }

    public static boolean isUseAltServer() {
        return useAltServer;
    }

    public static String buildV6Url(final String encryptDomain) {
        String v6Url = "";
        if(!TextUtils.isEmpty(encryptDomain)){
            v6Url = UrlBuilder.buildV6Url(useAltServer, encryptDomain, ConfigStore.dnsId);
        }
        return v6Url;
    }

    public static int getUseHttpDns() {
        // The timing covers only the provider lookup, and it is logged together with the chosen
        // value.
        long cost = SystemClock.elapsedRealtime();
        int useHttpDns = RemoteConfigHolder.getUseHttpDns();
        DnsLog.d("GetKey::: useHttpDns: %d, cost %d ms", useHttpDns, SystemClock.elapsedRealtime() - cost);
        return useHttpDns;
    }

    public static void setTimeoutMs(final int timeoutMs) {
        // Zero or negative values are ignored, keeping the previous timeout (2000 ms by default).
        if (0 < timeoutMs) {
            ConfigStore.timeoutMs = timeoutMs;
        }
    }

    public static void setRemoteConfigProvider(final IRemoteConfigProvider provider) {
        RemoteConfigHolder.setProvider(provider);
    }

    public static boolean isValidUseHttpDns(final int useHttpDns) {
        // Only 0, 1 and 2 pass; RemoteConfigHolder replaces anything else with 1.
        return (0 == useHttpDns)
                || (1 == useHttpDns)
                || (2 == useHttpDns);
    }

    public static String getDnsId() {
        return ConfigStore.dnsId;
    }

    public static int getRetryCtl() {
        long cost = SystemClock.elapsedRealtime();
        int retryCtl = RemoteConfigHolder.getRetryCtl();
        DnsLog.d("GetKey::: hdns_retry_ctl: %d, cost %d ms", retryCtl, SystemClock.elapsedRealtime() - cost);
        return retryCtl;
    }

    public static boolean isValidRetryCount(final int retryCount) {
        return 0 < retryCount;
    }

    public static int getRetryCtl4a() {
        long cost = SystemClock.elapsedRealtime();
        int retryCtl4a = RemoteConfigHolder.getRetryCtl4a();
        DnsLog.d("GetKey::: hdns_4a_retry_ctl: %d, cost %d ms", retryCtl4a, SystemClock.elapsedRealtime() - cost);
        return retryCtl4a;
    }

    public static void setOpenId(final String openId) {
        ConfigStore.openId = openId;
    }

    public static String getOpenId() {
        return ConfigStore.openId;
    }

    public static String getStoredConfig() {
        return ConfigStore.readStoredConfig();
    }

}
