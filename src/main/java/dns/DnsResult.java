package dns;

import common.Constants;

/**
 * Base of every resolver's answer: its IP list.
 */
public abstract class DnsResult {
    protected String[] ips;

    protected DnsResult(String[] ips) {
        this.ips = ips == null ? Constants.EMPTY : ips;
    }
}
