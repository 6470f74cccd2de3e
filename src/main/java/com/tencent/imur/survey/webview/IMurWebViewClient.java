/*
 * WebView client for the survey page. It serves cacheable resources from FileCache when the config
 * enables caching, and it blocks navigation that the page starts. It reports main-frame load
 * failures and page completion to WebViewManager, which shows the error view or hides the loading
 * view.
 */
package com.tencent.imur.survey.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.tencent.imur.survey.utils.FileCache;
import com.tencent.imur.survey.utils.IMurConfig;
import com.tencent.imur.survey.utils.IMurLog;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class IMurWebViewClient extends WebViewClient {

    private static final String TAG = "IMurWebViewClient";
    /**
     * Context that FileCache uses to find the WebView cache directory.
     */
    private Context ctx;

    public IMurWebViewClient(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * The error code is only logged; WebViewManager.onLoadError shows the error view whatever the
     * code is.
     */
    private void onLoadError(String errorCode) {
        IMurLog.e(TAG, errorCode);

        try {
            WebViewManager.onLoadError();
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

    /**
     * Request-based entry point; it forwards the URL so both overloads share one path.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        return shouldInterceptRequest(webView, request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        IMurLog.d(TAG, "intercept: " + url);
        try {
            // With caching off, null lets the WebView load every resource from the network.
            if (!IMurConfig.enableCache()) {
                return null;
            }

            return FileCache.cacheRequest(ctx, url);
        } catch (Exception e) {
            IMurLog.e(TAG, e.getMessage() + ";shouldInterceptRequest error");
        }

        return null;
    }

    /**
     * Returning true marks the URL as handled by the host. Since only a log follows, links and
     * redirects started by the page never navigate away from the survey.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        IMurLog.d(TAG, "loading url:" + url);
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView webView, WebResourceRequest req, WebResourceError err) {
        super.onReceivedError(webView, req, err);

        try {
            // Subresource failures such as a missing image are ignored; only a failed page load
            // shows the error view.
            if (req.isForMainFrame()) {
                onLoadError(String.valueOf(err.getErrorCode()));
            }
        } catch (Exception e) {
            IMurLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl){
        super.onReceivedError(webView, errorCode, description, failingUrl);

        try {
            // From M on, the request-based overload reports errors, so this overload acts only on
            // older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }

            onLoadError(String.valueOf(errorCode));
        } catch (Exception e) {
            IMurLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        IMurLog.d(TAG, "onPageStarted");
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        IMurLog.d(TAG,"onPageFinished：" + url + ", process: " + webView.getProgress());
        IMurLog.i(TAG,"Imur webview hardware accelerated: " + (webView.isHardwareAccelerated() ? "open" : "closed"));

        // Completion stops the load timeout and hides the loading view. It runs for every finished
        // page, including after a reload.
        WebViewManager.onLoadFinished();
    }
}
