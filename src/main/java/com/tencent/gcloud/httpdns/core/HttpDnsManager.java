/*
 * Static core that holds the application context and connectivity receiver, stores configuration,
 * runs synchronous lookups and reports each one. init registers the receiver, which also sets the
 * context; until that happens getAddrByName returns "0","0" without querying. Each lookup builds a
 * DnsQueryTask, runs it on the caller's thread, reports its parameters plus device info, and
 * returns its two IP strings.
 */
package com.tencent.gcloud.httpdns.core;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.gcloud.httpdns.BuildConfig;
import com.tencent.gcloud.httpdns.base.log.DnsLog;
import com.tencent.gcloud.httpdns.core.config.IRemoteConfigProvider;

import config.HttpDnsConfig;
import report.ReportManager;
import util.DeviceInfoCollector;

import java.util.HashMap;
import java.util.Map;

public final class HttpDnsManager {
    private static Context sAppContext;
    private static ConnectivityChangeReceiver sReceiver;
    /**
     * Set only after every init step succeeds; an exception during init leaves it unchanged.
     */
    public static volatile boolean sInited;

    /**
     * Listeners added before the receiver exists are dropped, not queued.
     */
    public static synchronized void addConnectivityChangeCallback(NetworkChangeListener listener) {
        if (sReceiver != null) {
            sReceiver.addListener(listener);
        }
    }

    public static String[] getAddrByName(String domain) {
        if ((sAppContext == null) || TextUtils.isEmpty(domain)) {
            return new String[]{"0", "0"};
        }
        try {
            String trimmedDomain = domain.trim();
            // The configured useHttpDns mode is read per lookup, so config changes take effect on
            // the next call.
            DnsQueryTask queryTask = new DnsQueryTask(HttpDnsConfig.getUseHttpDns(), trimmedDomain);

            queryTask.run();
            // Reporting happens before the result is returned, so the caller's thread also pays
            // for it.
            reportDns(trimmedDomain, TextUtils.join(";", queryTask.getResultIps()), queryTask.getMaxCostMs(), queryTask.getReportParams());
            return queryTask.getResultIps();
        } catch (Throwable t) {
            DnsLog.w(t, "GetAddrByName failed");
        }
        return new String[]{"0", "0"};
    }

    /**
     * Order matters: the receiver step sets the application context that lookups require, and the
     * config values follow; a null context skips that step, so lookups keep returning "0","0".
     */
    public static synchronized void init(Context context, String appId, String dnsId, String config, boolean debug, int timeoutMs) {
        try {
            initConnectivityChangeReceiver(context);
            if (debug) {
                DnsLog.setLogLevel(Log.DEBUG);
            }

            HttpDnsConfig.setAppId(appId);

            HttpDnsConfig.setDnsId(dnsId);

            HttpDnsConfig.saveConfig(config);

            HttpDnsConfig.setTimeoutMs(timeoutMs);

            DnsLog.i("GCloudDns init(%s, %s) called, timeout:%d, ver:%s, revision:%s", context, appId, timeoutMs, BuildConfig.VERSION_NAME, BuildConfig.REVISION);

            sInited = true;
        } catch (Exception e) {
        }
    }

    public static synchronized void initConnectivityChangeReceiver(Context context) {
        if (context == null) {
            return;
        }
        // Only the first non-null context registers; later calls keep the original receiver and
        // context.
        if (sReceiver != null) {
            return;
        }
        DnsLog.i("initConnectivityChangeReceiver");

        sAppContext = context.getApplicationContext();
        stopConnectivityChangeListener();
        sReceiver = new ConnectivityChangeReceiver();
        // Registered on the application context, so it is not tied to the lifetime of the caller's
        // component.
        sAppContext.registerReceiver(sReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    private static void reportDns(String domain, String result, long costMs, Map<String, String> params) {
        if (sAppContext == null) {
            return;
        }
        if (params == null) {
            params = new HashMap<>();
        }
        DnsLog.d("GCloudDns version: %s(%s), Try to report %s", BuildConfig.VERSION_NAME, BuildConfig.REVISION, "HDNSGetHostByName");

        // Device info is merged into the caller's map, overwriting keys of the same name.
        params.putAll(new DeviceInfoCollector(sAppContext).collect());
        for (Map.Entry<String, String> entry : params.entrySet()) {
            DnsLog.d("%s: %s", entry.getKey(), entry.getValue());
        }
        // A cache hit ("1" or "true") skips both the event and the monitor report.
        if (params.containsKey("isCache")) {
            String isCache = params.get("isCache");
            if ("1".equals(isCache) || "true".equals(isCache)) {
                DnsLog.d("Report::: not report for is cache");
                return;
            }
        }
        DnsLog.d("Report::: do report");

        ReportManager.report(2, 3, "HDNSGetHostByName", params);

        reportMonitor(domain, result, costMs);
    }

    private static void reportMonitor(String domain, String result, long costMs) {
        Map<String, String> monitorParams = new HashMap<>();

        monitorParams.put("componentName", "HTTPDNS");
        monitorParams.put("componentVersion", BuildConfig.VERSION_NAME);
        monitorParams.put("methodName", "getAddrByName");
        monitorParams.put("methodParams", domain);
        if ("0;0".equals(result)) {
            monitorParams.put("resultCode", "0");
        } else {
            monitorParams.put("resultCode", "1");
        }
        monitorParams.put("resultData", result);
        monitorParams.put("methodType", "1");
        monitorParams.put("duration", String.valueOf(costMs));

        ReportManager.report(2, 3, "monitor", monitorParams);
    }

    public static void setOpenId(String openId) {
        HttpDnsConfig.setOpenId(openId);
    }

    public static void setRemoteConfigProvider(IRemoteConfigProvider provider) {
        HttpDnsConfig.setRemoteConfigProvider(provider);
    }

    private static void stopConnectivityChangeListener() {
        if (sReceiver == null) {
            return;
        }
        if (sAppContext == null) {
            return;
        }
        try {
            // If unregistering throws, the receiver reference is kept.
            sAppContext.unregisterReceiver(sReceiver);
            sReceiver = null;
        } catch (Exception e) {
        }
    }

    public static void init(Context context, String appId, boolean debug, int timeoutMs) {
        // Passes null dnsId and config to the full init.
        init(context, appId, null, null, debug, timeoutMs);
    }
}
