package util;

import common.DnsException;
import dns.DnsResult;
import resolver.Resolver;

/**
 * Runs another resolver and keeps its cost in ms; -1 if it timed out, -2 if it was not awaited.
 */
public final class TimedResult<T extends DnsResult> implements Resolver<T> {
    public volatile int costMs = 0;
    private final Resolver<T> resolver;
    private boolean settled = false;

    public TimedResult(Resolver<T> resolver) throws DnsException {
        if (resolver == null) {
            throw new DnsException("no resolver");
        }
        this.resolver = resolver;
    }

    @Override
    public T resolve(String domain) {
        long startMs = System.currentTimeMillis();
        T result = resolver.resolve(domain);
        settle((int) (System.currentTimeMillis() - startMs));
        return result;
    }

    // The first of finishing, timing out or skipping wins.
    private synchronized void settle(int cost) {
        if (!settled) {
            settled = true;
            costMs = cost;
        }
    }

    public void markTimeout() {
        settle(-1);
    }

    public void markSkipped() {
        settle(-2);
    }

    @Override
    public int getRetryCount() {
        return resolver.getRetryCount();
    }

    @Override
    public String toString() {
        return resolver.toString();
    }
}
