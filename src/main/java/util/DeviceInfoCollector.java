/*
 * Builds a new map on each collect() call with the device model, brand, OS release, the app's
 * package name, the network type, and the configured app and open ids. Values are read at call
 * time from Build, the given context and HttpDnsConfig, so a later call reflects any change.
 */
package util;

import android.content.Context;
import android.os.Build;

import codec.NetworkUtils;
import config.HttpDnsConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The device and app fields every report carries.
 */
public final class DeviceInfoCollector {
    private final Context context;

    public DeviceInfoCollector(Context context) {
        this.context = context;
    }

    public Map<String, String> collect() {
        Map<String, String> info = new HashMap<>();
        info.put("model", Build.MODEL);
        info.put("brand", Build.BRAND);
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("package", context.getPackageName());
        // The network type comes back as a number and is stored as its decimal string.
        info.put("net_type", String.valueOf(NetworkUtils.getNetworkType(context)));
        info.put("appId", HttpDnsConfig.getAppId());
        info.put("openId", HttpDnsConfig.getOpenId());
        return info;
    }
}
