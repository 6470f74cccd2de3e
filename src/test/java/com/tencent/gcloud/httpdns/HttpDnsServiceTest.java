/*
 * Tests the DNS service end to end against a local stub HTTP server that answers from a temporary
 * hosts file. setUp resets the manager's static context and receiver, clears the cache and the
 * stored config, starts the stub, and points the service's server and report URL at it through
 * system properties before any test calls init. Answers are strings of the form "IPv4 list;IPv6
 * list", with "0" for a family that has nothing. expect() fits each wanted answer to the host's
 * stack type, so the same assertions hold on any machine.
 */
package com.tencent.gcloud.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.tencent.gcloud.httpdns.core.DnsCache;
import com.tencent.gcloud.httpdns.core.HttpDnsManager;

import common.NetStackType;
import impl.HttpDnsResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import security.SecureStorage;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.HttpDnsServer;

@RunWith(RobolectricTestRunner.class)
public class HttpDnsServiceTest {
    /**
     * The same key is given to the stub server and to init; initWithoutKeyAnswersFromLocalDnsOnly
     * is the only test that leaves it out.
     */
    private static final String KEY = "test-key";
    private final Application app = RuntimeEnvironment.getApplication();
    private final HttpDnsService service = new HttpDnsService();
    /**
     * The machine's stack type is read once; expect() takes bit 1 as asking for IPv4 and the value
     * 3 as also asking for IPv6.
     */
    private final int stack = NetStackType.get();
    private HttpDnsServer dns;

    @Before
    public void setUp() throws Exception {
        // HttpDnsManager's state is per process; start each test as a fresh process would.
        for (String name : new String[]{"sAppContext", "sReceiver"}) {
            Field field = HttpDnsManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        DnsCache.clear();
        SecureStorage.writeConfig(null);
        File hosts = File.createTempFile("hosts", ".txt");
        hosts.deleteOnExit();
        Files.write(hosts.toPath(), "10.1.1.1 svc.test\n10.1.1.2 svc.test\nfd00::1:1 svc.test\n".getBytes());
        // Port 0 lets the stub bind any free port, which is read back for the system properties.
        dns = new HttpDnsServer(KEY, hosts.getPath(), 0, 60);
        int port = dns.server.getAddress().getPort();
        System.setProperty("httpdns.server", "127.0.0.1:" + port);
        System.setProperty("httpdns.report.url", "http://127.0.0.1:" + port + "/report");
    }

    @After
    public void tearDown() {
        dns.server.stop(0);
    }

    private String expect(String inet, String inet6) {
        // An IPv6-only stack asks HttpDns for no family.
        return ((stack & 1) != 0 ? inet : "0") + ";" + (stack == 3 ? inet6 : "0");
    }

    @Test
    public void resolvesFromServerThenFromCache() {
        service.init(app, "app", "1", KEY, true, 2000);
        assertEquals(expect("10.1.1.1,10.1.1.2", "fd00::1:1"), service.getAddrByName("svc.test"));
        // With the server stopped, the second answer can only come from the cache, and the padded
        // name must still hit that entry, so the service has to trim the domain first.
        dns.server.stop(0);
        assertEquals(expect("10.1.1.1,10.1.1.2", "fd00::1:1"), service.getAddrByName(" svc.test "));
    }

    @Test
    public void initWithoutKeyAnswersFromLocalDnsOnly() {
        service.init(app, "app", false, 2000);
        // Without a key, svc.test exists only on the stub, so nothing is found, while localhost
        // still resolves through the system resolver.
        assertEquals("0;0", service.getAddrByName("svc.test"));
        assertEquals(expect("127.0.0.1", "0"), service.getAddrByName("localhost"));
    }

    @Test
    public void noAnswerBeforeInitOrForEmptyDomain() {
        // A lookup before init answers "0;0" instead of throwing.
        assertEquals("0;0", service.getAddrByName("svc.test"));
        service.init(app, "app", "1", KEY, false, 2000);
        assertEquals("0;0", service.getAddrByName(""));
    }

    @Test
    public void fallsBackToLocalDnsWhenServerTimesOut() throws Exception {
        // This socket accepts connections into its backlog of 50 but never reads or replies, so
        // the HttpDns request can only end by the 500 ms timeout given to init.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("httpdns.server", "127.0.0.1:" + silent.getLocalPort());
            service.init(app, "app", "1", KEY, false, 500);
            long start = System.currentTimeMillis();
            String answer = service.getAddrByName("localhost");
            // The 2000 ms bound shows that the timeout ended the request and the lookup did not
            // block.
            assertTrue(System.currentTimeMillis() - start < 2000);
            // Only the IPv4 half is compared, because the IPv6 half comes from the host's
            // resolver; on an IPv6-only stack expect gives "0" here.
            assertEquals(expect("127.0.0.1", "").split(";")[0], answer.split(";")[0]);
        }
    }

    @Test
    public void networkChangeClearsCacheAndCallsListeners() {
        service.init(app, "app", "1", KEY, false, 2000);
        AtomicInteger calls = new AtomicInteger();
        HttpDnsManager.addConnectivityChangeCallback(calls::incrementAndGet);
        // The first broadcast records Wi-Fi as the current network, and repeating the same type is
        // no change, so neither the listener nor the cache is touched.
        broadcastNetwork(ConnectivityManager.TYPE_WIFI);
        DnsCache.put("a.test", new HttpDnsResponse(new String[]{"10.0.0.1"}, 60, null));
        broadcastNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(0, calls.get());
        assertNotNull(DnsCache.getInet("a.test"));
        // Switching to mobile is a change: the listener runs once and the cached entry is dropped.
        broadcastNetwork(ConnectivityManager.TYPE_MOBILE);
        assertEquals(1, calls.get());
        assertNull(DnsCache.getInet("a.test"));
    }

    /**
     * Makes the shadow ConnectivityManager report a connected network of the given type, then
     * sends the connectivity broadcast; idling the main looper runs the registered receiver before
     * this returns, so the caller's assertions see its effect.
     */
    private void broadcastNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uncachedLookupsAreReported() {
        service.init(app, "app", "1", KEY, false, 2000);
        // The open id set here must appear in the query report below.
        service.setOpenId("player-2");
        service.getAddrByName("svc.test");
        // One uncached lookup sends two reports: first the query event, then a result whose
        // resultCode equals stack & 1.
        assertEquals(2, dns.reports.size());
        String query = dns.reports.get(0);
        assertTrue(query, query.startsWith("event=HDNSGetHostByName&") && query.contains("&domain=svc.test")
                && query.contains("&openId=player-2")
                && query.contains("&package=com.belmeno.mgpa") && query.contains("&isCache=0"));
        assertTrue(dns.reports.get(1).contains("&resultCode=" + (stack & 1)));
        service.getAddrByName("svc.test");
        // On a stack that asks for IPv4 the answer was cached, so the repeat sends nothing and the
        // count stays 2; an IPv6-only stack cached nothing, reports twice again and reaches 4.
        assertEquals((stack & 1) != 0 ? 2 : 4, dns.reports.size());
        service.getAddrByName("nx.test");
        // nx.test is not in the stub's hosts file, so the last report carries resultCode 0.
        assertTrue(dns.reports.get(dns.reports.size() - 1).contains("&resultCode=0&"));
    }
}
