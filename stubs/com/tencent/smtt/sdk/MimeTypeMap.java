// Stand-in for the web view SDK's MimeTypeMap: hands on to android.webkit.MimeTypeMap.
package com.tencent.smtt.sdk;

public class MimeTypeMap {
    public static String getFileExtensionFromUrl(String url) {
        return android.webkit.MimeTypeMap.getFileExtensionFromUrl(url);
    }
}
