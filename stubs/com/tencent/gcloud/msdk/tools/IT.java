// Stand-in for the host SDK's plug-in toolkit: config comes from the maps the host fills, answers go to
// the listener the host registers, reports are only logged.
package com.tencent.gcloud.msdk.tools;

import com.tencent.gcloud.msdk.api.MSDKRet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class IT {
    /** Receives every plug-in answer (channel 501) and event (channel 502). */
    public interface PluginRetListener {
        void onPluginRet(int channel, MSDKRet ret, String seqId);
    }

    public static final Map<String, String> config = new HashMap<>();
    public static final Map<String, String> debugConfig = new HashMap<>();
    public static PluginRetListener retListener;

    public static boolean getConfig(String key, boolean def) {
        String v = config.get(key);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    public static String getConfig(String key, String def) {
        return config.getOrDefault(key, def);
    }

    public static long getConfig(String key, long def) {
        String v = config.get(key);
        return v == null ? def : Long.parseLong(v);
    }

    public static boolean getDebugConfig(String key, boolean def) {
        String v = debugConfig.get(key);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String createSequenceId() {
        return UUID.randomUUID().toString();
    }

    public static void onPluginRetCallback(int channel, MSDKRet ret, String seqId) {
        if (retListener != null) {
            retListener.onPluginRet(channel, ret, seqId);
        } else {
            MSDKLog.e("no listener for [ " + seqId + " ] on channel " + channel);
        }
    }

    /**
     * This method and reportLog only write to the log, whereas the host SDK hands these reports on
     * to its reporting service.
     */
    public static void reportPlugin(String hostVersion, String name, String version, String extra, String extra2) {
        MSDKLog.d("reportPlugin " + name + " " + version + " for " + hostVersion);
    }

    public static void reportLog(String type, String seqId, String json) {
        MSDKLog.d("reportLog " + type + " [ " + seqId + " ] " + json);
    }
}
