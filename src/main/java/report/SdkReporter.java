/*
 * Sends one event as a URL-encoded form POST: the event name, its priority, then every map entry.
 * It returns true only when the server answers 200. With no URL configured it sends nothing, and
 * any failure is logged and reported as false instead of being thrown.
 */
package report;

import com.tencent.gcloud.httpdns.base.log.DnsLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts a report as a form to the address in the system property "httpdns.report.url".
 */
final class SdkReporter {

    static boolean report(int priority, String event, Map<String, String> datas) {
        String url = System.getProperty("httpdns.report.url");
        // A missing or empty property turns reporting off, so nothing is built or sent.
        if (url == null || url.isEmpty()) {
            return false;
        }
        // For example, event "lookup", priority 2 and {"a": "x y"} give
        // "event=lookup&priority=2&a=x+y", because URLEncoder writes a space as '+'. Entries
        // follow the map's iteration order.
        StringBuilder body = new StringBuilder("event=").append(encode(event)).append("&priority=").append(priority);
        for (Map.Entry<String, String> entry : datas.entrySet()) {
            body.append('&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            // Only 200 counts as success; any other status, including other 2xx codes, returns
            // false.
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            DnsLog.w(e, "Report %s failed", event);
            return false;
        }
    }

    private static String encode(String s) {
        try {
            // A null key or value is sent as an empty value rather than the text "null".
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
