/*
 * Carries the final answer as two families, IPv4 and IPv6, each a comma-joined address string that
 * is "0" when the family has none.
 */
package results;

/**
 * The answer handed back: IPv4 and IPv6 lists, comma-joined, "0" for none.
 */
public final class MergedResult {

    public static final class Family {
        public final String ips;

        Family(String ips) {
            this.ips = ips;
        }
    }

    public final Family inet;
    public final Family inet6;

    public MergedResult(String inetIps, String inet6Ips) {
        this.inet = new Family(inetIps);
        this.inet6 = new Family(inet6Ips);
    }

    public static MergedResult empty() {
        // Uses "0" for both families, the same none-marker LdnsResult writes.
        return new MergedResult("0", "0");
    }

    public String[] toIpArray() {
        // IPv4 comes first, then IPv6.
        return new String[]{inet.ips, inet6.ips};
    }

    @Override
    public String toString() {
        return inet.ips + ";" + inet6.ips;
    }
}
