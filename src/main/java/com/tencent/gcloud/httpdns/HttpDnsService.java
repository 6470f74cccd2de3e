/*
 * Service-level entry point that wires platform messaging and log sinks in its constructor, then
 * delegates every call to the HttpDnsResolver singleton. Each init call also sets the shared
 * static remote config provider, after the resolver's init has stored the configuration values.
 * Because the constructor registers log nodes first, the resolver's init does not add its own
 * Android node.
 */
package com.tencent.gcloud.httpdns;

import android.content.Context;

import com.tencent.gcloud.httpdns.base.log.AndroidLogNode;
import com.tencent.gcloud.httpdns.config.GCloudCoreRemoteConfigProvider;
import com.tencent.gcloud.httpdns.core.config.IRemoteConfigProvider;
import com.tencent.gcloud.httpdns.log.GCloudLogNode;
import com.tencent.gcloud.httpdns.platform.IMessageChannelConfig;
import com.tencent.gcloud.httpdns.platform.Platform;
import com.tencent.gcloud.httpdns.test.JniWrapper;
import com.tencent.gcloud.httpdns.test.TestLogPublisher;

public final class HttpDnsService
        implements IHttpDnsService {
    /**
     * Static, so every service instance hands the same provider to the resolver.
     */
    private static IRemoteConfigProvider sRemoteConfigProvider = new GCloudCoreRemoteConfigProvider();

    public HttpDnsService() {
        // Tells the platform layer which JNI class and which Unity game object name receive its
        // messages.
        Platform.install(new IMessageChannelConfig() {
            @Override
            public Class<?> getJniClass() {
                return JniWrapper.class;
            }

            @Override
            public String getUnityGameObjectName() {
                return "HTTPDNSCallbackGameObj";
            }
        });
        HttpDnsResolver.getInstance().addLogNode(new AndroidLogNode());
        HttpDnsResolver.getInstance().addLogNode(new GCloudLogNode());
        HttpDnsResolver.getInstance().addLogNode(new TestLogPublisher());
    }

    @Override
    public String getAddrByName(String domain) {
        return HttpDnsResolver.getInstance().getAddrByName(domain);
    }

    @Override
    public void init(Context context, String appId, boolean debug, int timeoutMs) {
        HttpDnsResolver.getInstance().init(context, appId, debug, timeoutMs);
        HttpDnsResolver.getInstance().setRemoteConfigProvider(sRemoteConfigProvider);
    }

    @Override
    public boolean setOpenId(String openId) {
        return HttpDnsResolver.getInstance().WGSetDnsOpenId(openId);
    }

    @Override
    public void init(Context context, String appId, String dnsId, String config, boolean debug, int timeoutMs) {
        HttpDnsResolver.getInstance().init(context, appId, dnsId, config, debug, timeoutMs);
        HttpDnsResolver.getInstance().setRemoteConfigProvider(sRemoteConfigProvider);
    }
}
