/*
 * Checks that the cache keeps an IPv4 and an IPv6 answer for the same domain side by side, each
 * expiring on its own TTL, with time advanced on the main looper's clock.
 */
package com.tencent.gcloud.httpdns.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import impl.HttpDnsResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DnsCacheTest {
    @Test
    public void entriesExpireAfterTheirTtlPerFamily() {
        DnsCache.clear();
        HttpDnsResponse v4 = new HttpDnsResponse(new String[]{"10.0.0.1"}, 2, null);
        HttpDnsResponse v6 = new HttpDnsResponse(new String[]{"fd00::1"}, 5, null);
        DnsCache.put("t.test", v4);
        DnsCache.put("t.test", v6);
        assertEquals(v4, DnsCache.getInet("t.test"));
        // After 3 seconds the 2-second IPv4 entry has expired while the 5-second IPv6 entry is
        // still live; 3 more seconds, 6 in all, expire that one too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(DnsCache.getInet("t.test"));
        assertEquals(v6, DnsCache.getInet6("t.test"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(DnsCache.getInet6("t.test"));
    }
}
