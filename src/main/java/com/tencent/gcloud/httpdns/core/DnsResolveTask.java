/*
 * Runnable that resolves one domain with a given resolver, stores the result for the waiting
 * thread, caches valid HttpDns responses and then counts down the shared latch.
 */
package com.tencent.gcloud.httpdns.core;

import android.text.TextUtils;

import com.tencent.gcloud.httpdns.base.log.DnsLog;

import impl.HttpDnsResponse;
import resolver.Resolver;
import dns.DnsResult;

import java.util.concurrent.CountDownLatch;

public final class DnsResolveTask<T extends DnsResult> implements Runnable {
    private CountDownLatch latch;
    private Resolver<T> resolver;
    private T result;
    private String domain;

    public DnsResolveTask(CountDownLatch latch, Resolver<T> resolver, String domain) {
        this.latch = latch;
        this.resolver = resolver;
        this.domain = domain;
    }

    public T getResult() {
        return this.result;
    }

    @Override
    public void run() {
        // Returns without counting down, so a waiter on this latch gets no signal from this task
        // and waits until its timeout.
        if ((this.latch == null) || (this.resolver == null) || TextUtils.isEmpty(this.domain)) {
            return;
        }

        this.result = this.resolver.resolve(this.domain);
        DnsLog.d("%s resolve %s: %s", this.resolver, this.domain, this.result);

        if ((this.result instanceof HttpDnsResponse) &&
                HttpDnsResponse.isValid((HttpDnsResponse) this.result)) {
            DnsLog.d("Cache httpDns.");
            // Cached before the countdown, so the cache already holds it when the waiter wakes.
            DnsCache.put(this.domain, (HttpDnsResponse) this.result);
        }

        this.latch.countDown();
    }
}
