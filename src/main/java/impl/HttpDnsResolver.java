/*
 * Resolves one domain over HTTP. The domain is encrypted with the stored config as key and put
 * into a v4 or v6 query URL. That URL is fetched in a loop of attempts bounded both by the retry
 * count and by one shared timeout. Each successful read takes the first response line, decrypts it
 * and parses it into an HttpDnsResponse. An empty domain, a non-positive retry count or any
 * exception other than an IOException yields the shared empty response.
 */
package impl;

import android.text.TextUtils;

import codec.CipherUtil;
import com.tencent.gcloud.httpdns.base.log.DnsLog;
import config.HttpDnsConfig;
import dns.DnsResultParser;
import resolver.Resolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * HttpDns实现类
 */
public class HttpDnsResolver implements Resolver<HttpDnsResponse> {

    private final boolean mResolve4Inet6;
    private final int mRetryCountMax;
    /**
     * Counts the attempts made by this instance, whether they succeed or fail; getRetryCount
     * reports this value.
     */
    private int attemptCount = 0;

    public HttpDnsResolver(final int retryCount) {
        this(retryCount, false);
    }

    public HttpDnsResolver(final int retryCount, final boolean useInet6) {
        mRetryCountMax = retryCount;
        mResolve4Inet6 = useInet6;
    }

    private String getIpVersionTag() {
        return mResolve4Inet6 ? "v6" : "v4";
    }

    @Override
    public String toString() {
        return "HttpDnsImpl{"
                + "mResolve4Inet6=" + mResolve4Inet6
                + ", mRetryCountMax=" + mRetryCountMax
                + '}';
    }

    @Override
    public int getRetryCount() {
        return attemptCount;
    }

    @Override
    public HttpDnsResponse resolve(String domain) {
        HttpDnsResponse result = HttpDnsResponse.getEmptyResponse();
        if (TextUtils.isEmpty(domain)) {
            return result;
        }
        // With a retry count of zero or less, no request is made at all.
        if (0 >= mRetryCountMax) {
            DnsLog.d("HttpDns[%s](domain:%s) skip then return, for retryCount:%d, timeout:%d",
                    getIpVersionTag(),
                    domain, mRetryCountMax, HttpDnsConfig.getTimeoutMs());
            return result;
        }

        DnsLog.d("HttpDns[%s](domain:%s) start, retryCount:%d, timeout:%d", getIpVersionTag(),
                domain,
                mRetryCountMax, HttpDnsConfig.getTimeoutMs());
        BufferedReader reader = null;
        try {
            // An empty stored config makes encrypt return "". The URL is then "", so each attempt
            // fails with a MalformedURLException, which is an IOException and is retried.
            final String key = HttpDnsConfig.getStoredConfig();
            String requestUrl;
            if (mResolve4Inet6) { // 解析IPv6
                requestUrl = HttpDnsConfig.buildV6Url(CipherUtil.encrypt(domain, key));
            } else {
                requestUrl = HttpDnsConfig.buildV4Url(CipherUtil.encrypt(domain, key));
            }

            DnsLog.d("HttpDns[%s](domain:%s) Url:%s", getIpVersionTag(), domain, requestUrl);
            long startTimeMs = System.currentTimeMillis();
            int remainingMs = HttpDnsConfig.getTimeoutMs() - (int) (System.currentTimeMillis() - startTimeMs);
            String decContent = "";
            // Stops once decryption yields text, attempts reach the maximum, or the budget runs
            // out. Example: with a 2000 ms timeout and three retries, if two attempts each fail
            // after 800 ms, the third starts with 400 ms left.
            while (TextUtils.isEmpty(decContent)
                    && (attemptCount < mRetryCountMax)
                    && (0 < remainingMs)) {
                String rawResult = "";
                try {
                    URLConnection connection = new URL(requestUrl).openConnection();
                    // Both timeouts get the whole remaining budget, so one attempt's connect plus
                    // read can exceed it.
                    connection.setConnectTimeout(remainingMs);
                    connection.setReadTimeout(remainingMs);
                    // Closes the previous attempt's reader before replacing it; the finally block
                    // closes the last one.
                    if (reader != null) {
                        reader.close();
                    }
                    reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "UTF-8"));

                    // if not first request, sleep some time
                    if (0 < attemptCount) {
                        Thread.sleep(50L);
                    }

                    // Only the first line of the body is used. A missing line becomes "", which
                    // decrypts to "" and keeps the loop going.
                    String line = reader.readLine();
                    rawResult = null == line ? "" : line;
                    decContent = CipherUtil.decrypt(rawResult, key);
                    result = DnsResultParser.parse(decContent, HttpDnsConfig.isUseAltServer());
                } catch (IOException e) {
                    // A failed attempt counts as one; the next one runs while attempts and time remain.
                    DnsLog.e(e, "HttpDns[%s](domain:%s) attempt failed", getIpVersionTag(), domain);
                }

                attemptCount++;
                // Measured from the loop start, so the 50 ms pauses and failed attempts draw on
                // the same budget.
                remainingMs = HttpDnsConfig.getTimeoutMs() - (int) (System.currentTimeMillis() - startTimeMs);
                DnsLog.i("HttpDns[%s](domain:%s), retry:%d/%d, leftTime:%d, rawLen:%d, raw:%s, decContent:%s",
                        getIpVersionTag(), domain, attemptCount, mRetryCountMax, remainingMs,
                        rawResult.length(),
                        rawResult, decContent);
            }
        } catch (Exception e) {
            // Any other exception, such as an InterruptedException from the pause, ends all
            // attempts and discards any parsed result.
            DnsLog.e(e, "HttpDns[%s](domain:%s) exception", getIpVersionTag(), domain);
            result = HttpDnsResponse.getEmptyResponse();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //nothing
                }
            }
        }

        return result;
    }

}
