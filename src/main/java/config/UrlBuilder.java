package config;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Url building
 */
final class UrlBuilder {

    /**
     * Build v6 url
     *
     * @param encryptedDomain Encrypted domain.
     * @param id      Id.
     * @return Url reading from API.
     */
    static String buildV6Url(final boolean isUseAltServer, final String encryptedDomain, final String id) {
        if (TextUtils.isEmpty(encryptedDomain)
                || TextUtils.isEmpty(id)) {
            return "";
        }

        String requestUrl = String.format(Locale.US,
                "http://%s/d?dn=%s&clientip=%s&ttl=%s&id=%s&type=aaaa",
                System.getProperty("httpdns.server", isUseAltServer ? "119.29.29.29" : "182.254.116.117"),
                encryptedDomain,
                "1", // 1: required clientIp info.
                "1", // 1: required ttl info.
                id);
        return requestUrl;
    }

    /**
     * Build v4 url
     *
     * @param encryptedDomain Encrypted domain.
     * @param id      Id.
     * @return Url reading from API.
     */
    static String buildV4Url(final boolean isUseAltServer, final String encryptedDomain, final String id) {
        // Input parameters check.
        if (TextUtils.isEmpty(encryptedDomain)
                || TextUtils.isEmpty(id)) {
            return "";
        }

        String requestUrl = String.format(Locale.US,
                "http://%s/d?dn=%s&clientip=%s&ttl=%s&id=%s",
                System.getProperty("httpdns.server", isUseAltServer ? "119.29.29.29" : "182.254.116.117"),
                encryptedDomain,
                "1", // "1":required clientIp info.
                "1", // 1 required ttl info.
                id);
        return requestUrl;
    }

}
