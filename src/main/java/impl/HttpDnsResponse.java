/*
 * Holds the parsed addresses, TTL in seconds and client IP of one lookup. The constructor narrows
 * the inherited ips to the address family of the first entry, and the flags it sets decide isValid
 * and getFirstIp. getIpList builds a comma-joined form on its first call and caches it.
 */
package impl;

import android.text.TextUtils;

import codec.NetUtil;
import common.Constants;
import dns.DnsResult;

import java.util.Arrays;

/**
 * HttpDns结果
 */
public final class HttpDnsResponse extends DnsResult {

    /**
     * Shared instance returned by getEmptyResponse, which the resolver hands back for skipped or
     * aborted lookups.
     */
    private static final HttpDnsResponse EMPTY = new HttpDnsResponse(null, 0, null);

    private long ttl = 0;
    private String clientIp = "0";
    private String ipList = null;

    private boolean isIpv4 = false;
    private boolean isIpv6 = false;

    public static boolean isValid(HttpDnsResponse result) {
        return null != result && (result.isIpv4 || result.isIpv6);
    }

    /**
     * Keeps only the addresses of the same family as ips[0], preserving their order.
     */
    private void filterIps() {
        int len = ips.length;
        if (0 == len) {
            return;
        }

        isIpv4 = NetUtil.isIpv4(ips[0]);
        if (!isIpv4) {
            isIpv6 = NetUtil.isIpv6(ips[0]);
        }

        // An unrecognized first entry empties the list and leaves both flags false, which makes
        // the response invalid.
        if (!isIpv4 && !isIpv6) {
            ips = Constants.EMPTY;
            return;
        }

        // 与首个IP类型不一致的地址标记为"0"
        int filteredLen = len;
        // Mismatched entries are marked "0" and subtracted from the count, then dropped below.
        for (int i = 1; i < len; ++i) {
            String ip = ips[i];

            if (isIpv4) {
                if (!NetUtil.isIpv4(ip)) {
                    ips[i] = "0";
                    filteredLen--;
                }
            } else if (isIpv6) {
                if (!NetUtil.isIpv6(ip)) {
                    ips[i] = "0";
                    filteredLen--;
                }
            }

        }

        if (filteredLen != len) {
            String[] oldIps = ips;
            ips = new String[filteredLen];
            int validIndex = filteredLen - 1;
            for (int i = len - 1; i >= 0; --i) {
                if (validIndex < 0) {
                    break;
                }

                String it = oldIps[i];
                if (!"0".equals(it)) {
                    ips[validIndex--] = it;
                }

            }
        }
    }


    /**
     * @param ips       IP列表
     * @param ttlSecond 秒
     * @param clientIp  客户端IP
     */
    public HttpDnsResponse(final String[] ips, final long ttlSecond, final String clientIp) {
        super(ips);

        filterIps();
        // A non-positive TTL keeps 0, and an empty client IP keeps "0".
        if (0 < ttlSecond) {
            this.ttl = ttlSecond;
        }
        if (!TextUtils.isEmpty(clientIp)) {
            this.clientIp = clientIp;
        }
    }

    public static HttpDnsResponse getEmptyResponse() {
        return EMPTY;
    }

    public String getFirstIp() {
        // Returns "0" rather than null when no valid address remains.
        return isValid(this) ? this.ips[0] : "0";
    }

    public String getIpList() {

        //有则直接返回
        if (ipList != null) {
            return ipList;
        }

        StringBuilder result = new StringBuilder();
        //判断IP列表是否全是合法的IP地址
        for (String ip : ips) {
            // A single non-IP entry empties the whole result, so the method returns "" rather than
            // a partial list.
            if (!NetUtil.isIp(ip)) {
                result.setLength(0);
                break;
            }
            result.append(ip);
            result.append(",");
        }

        if (result.length() > 0) {
            result.setLength(result.length() - 1);
        }
        this.ipList = result.toString();
        if (TextUtils.isEmpty(this.ipList)) {
            this.ipList = "";
        }
        return this.ipList;
    }

    public long getTtl() {
        return ttl;
    }

    public boolean isIpv6() {
        return isIpv6;
    }

    public boolean isIpv4() {
        return isIpv4;
    }

    @Override
    public String toString() {
        return "HttpDnsResponse{"
                + "mTtl=" + ttl
                + ", mClientIp='" + clientIp + '\''
                + ", mIpArr='" + Arrays.toString(this.ips) + '\''
                + '}';
    }

    public String getClientIp() {
        return clientIp;
    }

}
