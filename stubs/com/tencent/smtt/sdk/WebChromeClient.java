// Stand-in for the web view SDK's WebChromeClient: receives the system WebView's callbacks and
// hands them on to the SDK-typed methods that subclasses override.
package com.tencent.smtt.sdk;

import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;

public class WebChromeClient extends android.webkit.WebChromeClient {

    public static class FileChooserParams {
    }

    public boolean onConsoleMessage(ConsoleMessage cm) {
        return false;
    }

    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return false;
    }

    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        return false;
    }

    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        callback.onReceiveValue(null);
    }

    @Override
    public boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
        return onConsoleMessage(new ConsoleMessage(cm));
    }

    @Override
    public boolean onJsPrompt(android.webkit.WebView view, String url, String message, String defaultValue,
            android.webkit.JsPromptResult result) {
        return onJsPrompt((WebView) view, url, message, defaultValue, new JsPromptResult(result));
    }

    @Override
    public boolean onShowFileChooser(android.webkit.WebView view, android.webkit.ValueCallback<Uri[]> callback,
            android.webkit.WebChromeClient.FileChooserParams params) {
        // The system's params are dropped and subclasses get an empty FileChooserParams, unlike
        // the web view SDK, whose params carry the accept types and the chooser mode.
        return onShowFileChooser((WebView) view, callback::onReceiveValue, new FileChooserParams());
    }

    @Override
    public void openFileChooser(android.webkit.ValueCallback<Uri> callback, String acceptType, String capture) {
        openFileChooser((ValueCallback<Uri>) callback::onReceiveValue, acceptType, capture);
    }
}
