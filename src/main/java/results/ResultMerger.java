package results;

import impl.HttpDnsResponse;
import ldns.LdnsResult;

public final class ResultMerger {

    /**
     * Per family the net stack has: the HttpDns answer of that family, else local DNS's; "0" for a
     * family the stack lacks.
     */
    public static MergedResult merge(int netStack, LdnsResult ldns, HttpDnsResponse inet, HttpDnsResponse inet6) {
        String inetIps = "0";
        String inet6Ips = "0";
        if (0 != (netStack & 1)) {
            inetIps = inet.isIpv4() ? inet.getIpList() : ldns.getInetIps();
        }
        if (0 != (netStack & 2)) {
            inet6Ips = inet6.isIpv6() ? inet6.getIpList() : ldns.getInet6Ips();
        }
        return new MergedResult(inetIps, inet6Ips);
    }
}
