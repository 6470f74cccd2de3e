package ldns;

import com.tencent.gcloud.httpdns.base.log.DnsLog;

import common.Constants;
import resolver.Resolver;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Local DNS: the system resolver through InetAddress.
 */
public final class LdnsResolver implements Resolver<LdnsResult> {
    private int attemptCount = 0;

    @Override
    public LdnsResult resolve(String domain) {
        attemptCount++;
        try {
            List<String> inet = new ArrayList<>();
            List<String> inet6 = new ArrayList<>();
            for (InetAddress addr : InetAddress.getAllByName(domain)) {
                (addr instanceof Inet4Address ? inet : inet6).add(addr.getHostAddress());
            }
            return new LdnsResult(inet.toArray(Constants.EMPTY), inet6.toArray(Constants.EMPTY));
        } catch (Exception e) {
            DnsLog.d("LocalDns(domain:%s) failed: %s", domain, e);
            return LdnsResult.empty();
        }
    }

    @Override
    public int getRetryCount() {
        return attemptCount;
    }
}
