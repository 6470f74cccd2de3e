package com.tencent.gcloud.httpdns.core;

import android.os.SystemClock;

import impl.HttpDnsResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HttpDns answers by domain, one map per family; an entry expires after its TTL.
 */
public final class DnsCache {
    private static final Map<String, Entry> sInet = new ConcurrentHashMap<>();
    private static final Map<String, Entry> sInet6 = new ConcurrentHashMap<>();

    private static final class Entry {
        final HttpDnsResponse response;
        final long expireMs;

        Entry(HttpDnsResponse response, long expireMs) {
            this.response = response;
            this.expireMs = expireMs;
        }
    }

    public static HttpDnsResponse getInet(String domain) {
        return get(sInet, domain);
    }

    public static HttpDnsResponse getInet6(String domain) {
        return get(sInet6, domain);
    }

    public static void put(String domain, HttpDnsResponse response) {
        Map<String, Entry> map = response.isIpv4() ? sInet : (response.isIpv6() ? sInet6 : null);
        if (map != null) {
            map.put(domain, new Entry(response, SystemClock.elapsedRealtime() + response.getTtl() * 1000L));
        }
    }

    public static void clear() {
        sInet.clear();
        sInet6.clear();
    }

    private static HttpDnsResponse get(Map<String, Entry> map, String domain) {
        Entry entry = map.get(domain);
        if (entry == null) {
            return null;
        }
        if (SystemClock.elapsedRealtime() >= entry.expireMs) {
            map.remove(domain, entry);
            return null;
        }
        return entry.response;
    }
}
