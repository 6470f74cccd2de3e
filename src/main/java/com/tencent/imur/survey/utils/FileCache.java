/*
 * Serves selected static web resources to the WebView from files on disk, downloading each one on
 * first request. cacheRequest accepts a URL only when its extension is one of the image, style,
 * script, JSON or font types listed in isCacheResource. cacheResourceRequest then maps the URL to
 * a file named after its MD5 in the WebView cache directory, fills that file through downloadFile
 * if it is absent, and wraps it in a WebResourceResponse typed by getMimeTypeFromUrl. A null
 * result at any step lets the WebView fetch the URL itself.
 */
package com.tencent.imur.survey.utils;

import android.content.Context;

import com.tencent.imur.survey.webview.IMurWebViewSetting;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class FileCache {

    private static final String TAG = "FileCache";

    /**
     * Never throws: any exception from the type check or the cache lookup is logged and becomes
     * null, the same result as a URL that isn't cached.
     */
    public static WebResourceResponse cacheRequest(Context ctx, String url) {
        try {
            if (isCacheResource(url)) {
                return cacheResourceRequest(ctx, url);
            }
        } catch (Exception e) {
            IMurLog.e(TAG, e.getMessage());
        }

        return null;
    }

    private static WebResourceResponse cacheResourceRequest(Context ctx, String url) {
        String mime = getMimeTypeFromUrl(url);

        String resourceCachePath = IMurWebViewSetting.getWebViewCachePath(ctx);

        // The finished file has an ok- prefix, while downloads go to the bare hash name. Only a
        // file that was fully written and then renamed therefore counts as cached.
        String cacheFile = resourceCachePath + File.separator + "ok-" + StringUtil.md5(url);
        IMurLog.d(TAG, "cache url: " + url + ", md5: " + cacheFile);
        File cache = new File(cacheFile);

        if (!cache.exists() || !cache.isFile()) {
            String tmpFile = resourceCachePath + File.separator + StringUtil.md5(url);
            File tmp = new File(tmpFile);

            try {
                IMurLog.d(TAG, "downloading url: " + url + ", md5: " + tmpFile);
                downloadFile(url, tmp);
                // If the rename leaves no cache file, the exists check below finds nothing and the
                // method returns null.
                tmp.renameTo(cache);
            } catch (Exception e) {
                IMurLog.e(TAG, e);
                // Both paths are only marked for removal at process exit. The method then falls
                // through and returns null, because no cache file exists in this branch.
                cache.deleteOnExit();
                tmp.deleteOnExit();
            }
        }

        try {
            if (cache.exists() && cache.isFile()) {
                // The response always declares UTF-8 and reads straight from the cache file
                // through the stream handed to the WebView.
                WebResourceResponse response = new WebResourceResponse(
                    mime,
                    "UTF-8",
                    new FileInputStream(cache)
                );

                Map<String, String> responseHeaders = new HashMap<>();
                // Allowing any origin lets pages from other hosts read these responses, for
                // example fonts or JSON fetched cross-origin.
                responseHeaders.put("access-control-allow-origin", "*");
                response.setResponseHeaders(responseHeaders);

                return response;
            }
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }

        return null;
    }

    /**
     * Copies the body of a plain GET into outputFile in 1024-byte chunks. Any failure is logged
     * and rethrown, so the caller skips the rename. The connection is disconnected in finally.
     */
    private static void downloadFile(String url, File outputFile) throws IOException {
        HttpURLConnection connection = null;

        try {
            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            try (InputStream inputStream = connection.getInputStream();
                 OutputStream outputStream = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[1024];
                int bytesRead;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
        } catch (Exception e) {
            IMurLog.e(TAG, e);
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String getMimeTypeFromUrl(String url) {
        String mime = "*/*";

        try {
            switch (MimeTypeMap.getFileExtensionFromUrl(url)) {
                case "js":
                    mime = "text/javascript";
                    break;
                case "css":
                    mime = "text/css";
                    break;
                case "htm":
                case "html":
                case "shtml":
                case "stm":
                case "shtm":
                    mime = "text/html";
                    break;
                case "gif":
                    mime = "image/gif";
                    break;
                case "jpg":
                case "jpeg":
                    mime = "image/jpeg";
                    break;
                case "png":
                    mime = "image/png";
                    break;
                case "svg":
                    mime = "image/svg+xml";
                    break;
                case "ico":
                    mime = "image/x-icon";
                    break;
                case "json":
                    mime = "application/json";
                    break;
            }
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }

        return mime;
    }

    /**
     * Objects.equals tolerates a null extension, which matches nothing and leaves the URL to the
     * network.
     */
    private static boolean isCacheResource(String url) {
        String file = MimeTypeMap.getFileExtensionFromUrl(url);
        return Objects.equals(file, "ico")
            || Objects.equals(file, "bmp")
            || Objects.equals(file, "gif")
            || Objects.equals(file, "jpeg")
            || Objects.equals(file, "jpg")
            || Objects.equals(file, "png")
            || Objects.equals(file, "svg")
            || Objects.equals(file, "webp")

            || Objects.equals(file, "css")
            || Objects.equals(file, "js")
            || Objects.equals(file, "json")

            || Objects.equals(file, "eot")
            || Objects.equals(file, "otf")
            || Objects.equals(file, "ttf")
            || Objects.equals(file, "woff");
    }
}
