/*
 * Process-wide facade that forwards lookups, open-id setting, remote config and initialization to
 * the static HttpDnsManager, and manages log sinks through DnsLog. Both init overloads first add
 * an Android log node when none is registered yet, so logging works even if the caller installed
 * none.
 */
package com.tencent.gcloud.httpdns;

import android.content.Context;

import com.tencent.gcloud.httpdns.base.log.AndroidLogNode;
import com.tencent.gcloud.httpdns.base.log.DnsLog;
import com.tencent.gcloud.httpdns.base.log.ILogNode;
import com.tencent.gcloud.httpdns.core.HttpDnsManager;
import com.tencent.gcloud.httpdns.core.config.IRemoteConfigProvider;

public class HttpDnsResolver {
    private static volatile HttpDnsResolver sInstance;

    /**
     * Double-checked locking on the class; the volatile field makes the fully built instance
     * visible to other threads.
     */
    public static HttpDnsResolver getInstance() {
        if (sInstance == null) {
            synchronized (HttpDnsResolver.class) {
                if (sInstance == null) {
                    sInstance = new HttpDnsResolver();
                }
            }
        }

        return sInstance;
    }

    public static final String TEST_LOG_PREFIX = "[Test]";

    public boolean WGSetDnsOpenId(String openId) {
        DnsLog.d("MSDKDnsResolver.WGSetDnsOpenId() called.");
        HttpDnsManager.setOpenId(openId);
        return true;
    }

    public void addLogNode(ILogNode node) {
        DnsLog.addLogNode(node);
    }

    public String getAddrByName(String domain) {
        DnsLog.d("MSDKDnsResolver.getAddrByName() called.");
        String[] addrs = HttpDnsManager.getAddrByName(domain);
        // Joins exactly two entries with a semicolon, e.g. {"a","b"} becomes "a;b"; any other
        // shape, including null, yields "0;0".
        if ((addrs != null) && (2 == addrs.length)) {
            return addrs[0] + ";" + addrs[1];
        }
        return "0;0";
    }

    public int getLogNodeListSize() {
        return DnsLog.getLogNodeListSize();
    }

    public void init(Context context, String appId, boolean debug, int timeoutMs) {
        // Skipped when a node already exists, such as the three added by HttpDnsService, so no
        // second Android node is added.
        if (getLogNodeListSize() <= 0) {
            addLogNode(new AndroidLogNode());
            DnsLog.d("MSDKDnsResolver.init(4) add AndroidLogNode.");
        }
        DnsLog.d("MSDKDnsResolver.init(4) called.");
        HttpDnsManager.init(context, appId, debug, timeoutMs);
    }

    public void setRemoteConfigProvider(IRemoteConfigProvider provider) {
        HttpDnsManager.setRemoteConfigProvider(provider);
    }

    public void init(Context context, String appId, String dnsId, String config, boolean debug, int timeoutMs) {
        if (getLogNodeListSize() <= 0) {
            addLogNode(new AndroidLogNode());
            DnsLog.d("MSDKDnsResolver.init(6) add AndroidLogNode.");
        }
        DnsLog.d("MSDKDnsResolver.init(6) called.");
        HttpDnsManager.init(context, appId, dnsId, config, debug, timeoutMs);
    }
}
