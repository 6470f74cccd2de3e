/*
 * Holds the system resolver's IPv4 addresses (kept by the parent as ips) and IPv6 addresses, and
 * renders each list as a comma-joined string, or "0" when it is empty. empty() hands out one
 * shared instance.
 */
package ldns;

import common.Constants;
import dns.DnsResult;

/**
 * The system resolver's answer: IPv4 in ips, IPv6 beside it.
 */
public final class LdnsResult extends DnsResult {
    private static final LdnsResult EMPTY = new LdnsResult(Constants.EMPTY, Constants.EMPTY);

    private final String[] inet6Ips;

    public LdnsResult(String[] inetIps, String[] inet6Ips) {
        super(inetIps);
        this.inet6Ips = inet6Ips;
    }

    public static LdnsResult empty() {
        return EMPTY;
    }

    public String getInetIps() {
        return join(ips);
    }

    public String getInet6Ips() {
        return join(inet6Ips);
    }

    // Comma-joined; "0" when none.
    private static String join(String[] list) {
        return list.length == 0 ? "0" : String.join(",", list);
    }
}
