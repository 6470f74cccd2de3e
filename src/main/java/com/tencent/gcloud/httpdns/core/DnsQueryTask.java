/*
 * Resolves one domain by combining cached HttpDns answers, a local DNS lookup and up to two
 * HttpDns queries (IPv4 and IPv6), then merges them and exposes IPs, timings and report
 * parameters. run() must finish before getResultIps or getReportParams give real data; until then
 * they return "0","0" and an empty map. Lookups run on a shared executor while run() waits on
 * latches bounded by the configured timeout, then reads whatever each task has produced.
 */
package com.tencent.gcloud.httpdns.core;

import android.text.TextUtils;

import com.tencent.gcloud.httpdns.base.log.DnsLog;

import common.DnsException;
import common.NetStackType;
import config.HttpDnsConfig;
import impl.HttpDnsResolver;
import impl.HttpDnsResponse;
import ldns.LdnsResolver;
import ldns.LdnsResult;
import results.MergedResult;
import results.ResultMerger;
import thread.ThreadPools;
import util.TimedResult;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class DnsQueryTask implements Runnable {
    /**
     * Timing wrappers around each resolver; they are handed to DnsResolveTask as resolvers and
     * later supply costMs, retry counts and timeout or skip marks.
     */
    private TimedResult<LdnsResult> ldnsResult;
    private TimedResult<HttpDnsResponse> hdnsResult;
    private TimedResult<HttpDnsResponse> hdns4aResult;
    private final int useHttpDns;
    /**
     * "0" stands for no domain; run() returns at once for it.
     */
    private String domain = "0";

    /**
     * Captured at construction; its low two bits choose which address families are queried.
     */
    private int netStackType = NetStackType.get();
    /**
     * Records start as empty values so merging and reporting work on fields that were never
     * filled.
     */
    private LdnsResult ldnsRecord = LdnsResult.empty();
    private HttpDnsResponse hdnsRecord = HttpDnsResponse.getEmptyResponse();
    private HttpDnsResponse hdns4aRecord = HttpDnsResponse.getEmptyResponse();
    private MergedResult result = MergedResult.empty();
    /**
     * Set at every exit of run(); the getters ignore the result until then.
     */
    private boolean resultReady = false;
    private boolean isCache = false;
    private boolean hdns4aCacheHit = false;

    public DnsQueryTask(int useHttpDns, String domain) {
        this.useHttpDns = useHttpDns;
        if (!TextUtils.isEmpty(domain)) {
            this.domain = domain;
        }
    }

    // True when no IPv6 lookup is needed or the cache already holds one.
    private boolean checkInet6Cache(boolean queryInet6) {
        boolean satisfied = !queryInet6;
        if (queryInet6) {
            HttpDnsResponse cachedResponse = DnsCache.getInet6(this.domain);
            if (cachedResponse != null) {
                DnsLog.d("HttpDns cache for Inet6 hit.");
                this.hdns4aRecord = cachedResponse;
                this.hdns4aCacheHit = true;
                satisfied = true;
            }
        }
        return satisfied;
    }

    /**
     * Largest cost among the three timers, ignoring unset ones; e.g. local 30 ms, IPv4 HttpDns 120
     * ms and no IPv6 timer give 120.
     */
    public int getMaxCostMs() {
        int maxCost = 0;
        if ((this.ldnsResult != null) && (this.ldnsResult.costMs > 0)) {
            maxCost = this.ldnsResult.costMs;
        }
        if (this.hdnsResult != null) {
            if (this.hdnsResult.costMs > maxCost) {
                maxCost = this.hdnsResult.costMs;
            }
        }
        if (this.hdns4aResult != null) {
            if (this.hdns4aResult.costMs > maxCost) {
                maxCost = this.hdns4aResult.costMs;
            }
        }
        return maxCost;
    }

    public String[] getResultIps() {
        if (!this.resultReady) {
            return new String[]{"0", "0"};
        }
        return this.result.toIpArray();
    }

    public Map<String, String> getReportParams() {
        Map<String, String> params = new HashMap<>(24);
        if (!this.resultReady) {
            return params;
        }
        params.put("dns_total_result", this.result.toString());
        params.put("dns_total_time_ms", String.valueOf(getMaxCostMs()));

        params.put("dns_ips", this.result.inet.ips);
        params.put("dns_4a_ips", this.result.inet6.ips);

        params.put("channel", "http");
        params.put("domain", this.domain);
        params.put("net_stack", String.valueOf(this.netStackType));

        params.put("ldns_ip", getLdnsIp());
        // Timers that were never created report 0 ms.
        params.put("ldns_time", String.valueOf(this.ldnsResult != null ? this.ldnsResult.costMs : 0));
        // Sent as "1" or "0"; reportDns drops the whole report when this is "1".
        params.put("isCache", String.valueOf(this.isCache ? 1 : 0));

        // -1 for an invalid or empty record, 0 otherwise.
        params.put("hdns_a_err_code", String.valueOf(!HttpDnsResponse.isValid(this.hdnsRecord) ? -1 : 0));
        params.put("hdns_a_err_msg", "");
        params.put("hdns_ip", this.hdnsRecord.getIpList());
        params.put("ttl", String.valueOf(this.hdnsRecord.getTtl()));
        params.put("clientIP", this.hdnsRecord.getClientIp());
        params.put("hdns_time", String.valueOf(this.hdnsResult != null ? this.hdnsResult.costMs : 0));
        params.put("hdns_a_retry", String.valueOf(this.hdnsResult != null ? this.hdnsResult.getRetryCount() : 0));

        // Unlike isCache, this goes out as "true" or "false".
        params.put("hdns_4a_cache_hit", String.valueOf(this.hdns4aCacheHit));
        params.put("hdns_4a_err_code", String.valueOf(!HttpDnsResponse.isValid(this.hdns4aRecord) ? -1 : 0));
        params.put("hdns_4a_err_msg", "");
        params.put("hdns_4a_ips", this.hdns4aRecord.getIpList());
        params.put("hdns_4a_ttl", String.valueOf(this.hdns4aRecord.getTtl()));
        params.put("hdns_4a_client_ip", this.hdns4aRecord.getClientIp());
        params.put("hdns_4a_time_ms", String.valueOf(this.hdns4aResult != null ? this.hdns4aResult.costMs : 0));
        params.put("hdns_4a_retry", String.valueOf(this.hdns4aResult != null ? this.hdns4aResult.getRetryCount() : 0));

        params.put("useHttpDns", String.valueOf(this.useHttpDns));
        params.put("hdns_retry_ctl", String.valueOf(HttpDnsConfig.getRetryCtl()));
        params.put("hdns_4a_retry_ctl", String.valueOf(HttpDnsConfig.getRetryCtl4a()));
        return params;
    }

    @Override
    public void run() {
        if ("0".equals(this.domain)) {
            this.resultReady = true;
            return;
        }

        // No bits set in the stack means neither family is queried, so the empty result stands.
        if (this.netStackType == 0) {
            this.resultReady = true;
            return;
        }

        // Bit 0 of the net stack selects IPv4, bit 1 selects IPv6.
        boolean queryInet = 1 == (this.netStackType & 0x1);

        // E.g. a stack of 3 sets both flags, 1 only IPv4, 2 only IPv6.
        boolean queryInet6 = 2 == (this.netStackType & 0x2);

        boolean inetSatisfied = checkInetCache(queryInet);
        boolean inet6Satisfied = checkInet6Cache(queryInet6);
        DnsLog.d("%suseCache: %b", "[Test]", inetSatisfied && inet6Satisfied);
        // Both families came from cache or were not needed, so no lookup starts and the local DNS
        // record stays empty.
        if (inetSatisfied && inet6Satisfied) {
            this.result = ResultMerger.merge(this.netStackType, this.ldnsRecord, this.hdnsRecord, this.hdns4aRecord);

            this.resultReady = true;
            return;
        }
        try {
            // Local DNS is queried on every non-cached run, whatever useHttpDns says.
            this.ldnsResult = new TimedResult<>(new LdnsResolver());

            // HttpDns is queried only when useHttpDns is 1 or 2, and only for families the cache
            // did not satisfy.
            if ((1 == this.useHttpDns) || (2 == this.useHttpDns)) {
                if (queryInet && !inetSatisfied) {
                    this.hdnsResult = new TimedResult<>(new HttpDnsResolver(HttpDnsConfig.getRetryCtl()));
                }

                // A stack of exactly 2 gets no IPv6 HttpDns query here, so its IPv6 record stays
                // as the cache left it.
                if (queryInet6 && !inet6Satisfied && (2 != this.netStackType)) {
                    this.hdns4aResult = new TimedResult<>(new HttpDnsResolver(HttpDnsConfig.getRetryCtl4a(), true));
                }
            }
        } catch (DnsException e) {
        }
        // Local DNS gets its own latch so it can be awaited apart from the HttpDns tasks.
        CountDownLatch ldnsLatch = new CountDownLatch(1);
        DnsResolveTask<LdnsResult> ldnsTask = new DnsResolveTask<>(ldnsLatch, this.ldnsResult, this.domain);

        ThreadPools.dnsExecutor.execute(ldnsTask);
        CountDownLatch httpLatch;
        // The count matches the number of HttpDns tasks started: 0, 1 or 2. With 0 the await below
        // returns true at once, so no timeout is recorded.
        if ((this.hdnsResult == null) || (this.hdns4aResult == null)) {
            if ((this.hdnsResult == null) && (this.hdns4aResult == null))
                httpLatch = new CountDownLatch(0);
            else {
                httpLatch = new CountDownLatch(1);
            }
        }
        else httpLatch = new CountDownLatch(2);

        DnsResolveTask<HttpDnsResponse> hdnsTask = null;
        if (this.hdnsResult != null) {
            hdnsTask = new DnsResolveTask<>(httpLatch, this.hdnsResult, this.domain);

            ThreadPools.dnsExecutor.execute(hdnsTask);
        }

        DnsResolveTask<HttpDnsResponse> hdns4aTask = null;
        if (this.hdns4aResult != null) {
            hdns4aTask = new DnsResolveTask<>(httpLatch, this.hdns4aResult, this.domain);

            ThreadPools.dnsExecutor.execute(hdns4aTask);
        }

        // The start time lets the later local DNS wait use only what is left of the same timeout.
        long startMs = System.currentTimeMillis();
        boolean httpTimeout = false;
        try {
            // An interrupt leaves httpTimeout false, so the code takes the not-timed-out path.
            httpTimeout = !httpLatch.await(HttpDnsConfig.getTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
        // A response replaces the cached or empty record only if it is valid and of the matching
        // family; a task still running after a timeout has no result yet.
        if (hdnsTask != null) {
            HttpDnsResponse hdnsResponse = hdnsTask.getResult();
            if (HttpDnsResponse.isValid(hdnsResponse) && hdnsResponse.isIpv4()) {
                this.hdnsRecord = hdnsResponse;
            }
        }
        if (hdns4aTask != null) {
            HttpDnsResponse hdns4aResponse = hdns4aTask.getResult();
            if (HttpDnsResponse.isValid(hdns4aResponse) && hdns4aResponse.isIpv6()) {
                this.hdns4aRecord = hdns4aResponse;
            }
        }

        // On an HttpDns timeout the local DNS timer is marked timed out too and is not waited on
        // further; its result is still read below if it already arrived.
        if (httpTimeout) {
            DnsLog.d("HttpDns(domain:%s), timeout", this.domain);

            this.ldnsResult.markTimeout();
            if (this.hdnsResult != null) {
                this.hdnsResult.markTimeout();
            }
            if (this.hdns4aResult != null)
                this.hdns4aResult.markTimeout();
        } else {
            DnsLog.d("HttpDns(domain:%s), not timeout", this.domain);

            // Fall back to local DNS when HttpDns failed or was not queried at all.
            boolean waitForLdns = (hdnsTask != null) && !HttpDnsResponse.isValid(this.hdnsRecord);

            if ((hdnsTask == null) && (hdns4aTask == null)) {
                waitForLdns = true;
            }

            // Example: IPv4 came from cache and only the IPv6 HttpDns task ran, so hdnsTask is
            // null and local DNS is marked skipped rather than awaited.
            if (waitForLdns) {
                DnsLog.d("LocalDns(domain:%s), wait for local dns", this.domain);
                boolean ldnsTimeout;
                try {
                    // Remaining budget: a 2000 ms timeout with 800 ms already spent waits at most
                    // 1200 ms; at zero or below it does not wait and does not mark a timeout.
                    int remainingMs = HttpDnsConfig.getTimeoutMs() - (int) (System.currentTimeMillis() - startMs);
                    if (remainingMs > 0) {
                        ldnsTimeout = !ldnsLatch.await(remainingMs, TimeUnit.MILLISECONDS);
                    } else {
                        ldnsTimeout = false;
                    }
                } catch (InterruptedException e) {
                    ldnsTimeout = false;
                }
                if (ldnsTimeout)
                    this.ldnsResult.markTimeout();
            } else {
                // A valid IPv4 HttpDns answer makes local DNS unnecessary, so its timer records a
                // skip.
                this.ldnsResult.markSkipped();
            }
        }

        DnsLog.d("LocalDns(domain:%s), get rsp", this.domain);
        // Read even when skipped or timed out; a null result keeps the empty local record.
        LdnsResult ldnsResponse = ldnsTask.getResult();
        if (ldnsResponse != null) {
            this.ldnsRecord = ldnsResponse;
        }
        this.result = ResultMerger.merge(this.netStackType, this.ldnsRecord, this.hdnsRecord, this.hdns4aRecord);

        this.resultReady = true;
    }

    // True when no IPv4 lookup is needed or the cache already holds one.
    private boolean checkInetCache(boolean queryInet) {
        boolean satisfied = !queryInet;
        if (queryInet) {
            HttpDnsResponse cachedResponse = DnsCache.getInet(this.domain);
            if (cachedResponse != null) {
                DnsLog.d("HttpDns cache for Inet hit.");
                this.hdnsRecord = cachedResponse;
                // Only an IPv4 cache hit sets this flag.
                this.isCache = true;
                satisfied = true;
            }
        }
        return satisfied;
    }

    private String getLdnsIp() {
        if ("0".equals(this.ldnsRecord.getInetIps()) && "0".equals(this.ldnsRecord.getInet6Ips())) {
            return "";
        }
        return this.ldnsRecord.getInetIps() + "," + this.ldnsRecord.getInet6Ips();
    }
}
