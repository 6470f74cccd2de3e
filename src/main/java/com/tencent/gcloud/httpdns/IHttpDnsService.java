package com.tencent.gcloud.httpdns;

import android.content.Context;

/**
 * The plug-in interface the host calls.
 */
public interface IHttpDnsService {
    String getAddrByName(String domain);

    void init(Context context, String appId, boolean debug, int timeoutMs);

    boolean setOpenId(String openId);

    void init(Context context, String appId, String dnsId, String config, boolean debug, int timeoutMs);
}
