package dns;

import android.text.TextUtils;

import impl.HttpDnsResponse;

/**
 * Reads the server's answer line: "ip1;ip2[,ttl][|clientIp]".
 */
public final class DnsResultParser {

    public static HttpDnsResponse parse(String text, boolean useAltServer) {
        if (TextUtils.isEmpty(text)) {
            return HttpDnsResponse.getEmptyResponse();
        }
        try {
            String clientIp = null;
            int bar = text.indexOf('|');
            if (bar >= 0) {
                clientIp = text.substring(bar + 1).trim();
                text = text.substring(0, bar);
            }
            long ttl = 0;
            int comma = text.indexOf(',');
            if (comma >= 0) {
                ttl = Long.parseLong(text.substring(comma + 1).trim());
                text = text.substring(0, comma);
            }
            return new HttpDnsResponse(text.trim().split(";"), ttl, clientIp);
        } catch (NumberFormatException e) {
            return HttpDnsResponse.getEmptyResponse();
        }
    }
}
