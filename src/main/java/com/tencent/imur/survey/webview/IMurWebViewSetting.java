package com.tencent.imur.survey.webview;

import android.content.Context;
import android.webkit.WebSettings;

import com.tencent.smtt.sdk.WebView;

import java.io.File;

/**
 * Web view settings and the folder FileCache keeps downloaded resources in.
 */
public class IMurWebViewSetting {

    /**
     * A folder under the app's cache directory, created if missing.
     */
    public static String getWebViewCachePath(Context ctx) {
        File dir = new File(ctx.getCacheDir(), "imur_webview");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The survey page needs JavaScript (and its prompt bridge) and DOM storage.
     */
    public static void initX5WebViewSetting(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
