/*
 * Chrome client for the survey WebView that handles three page-side needs: logging JavaScript
 * console errors, closing the survey when prompt() sends a closeWebView JSON message, and running
 * the file picker. File selection is asynchronous. onShowFileChooser or openFileChooser stores the
 * WebView's callback and starts a chooser from the fragment with a request code. onActivityResult,
 * which the fragment's result handling has to call, then delivers the chosen Uri and clears the
 * stored callback.
 */
package com.tencent.imur.survey.webview;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;

import com.tencent.imur.survey.utils.IMurLog;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

public class IMurWebChromeClient extends WebChromeClient {

    private static final String TAG = "IMurWebChromeClient";
    /**
     * Request codes that tell onActivityResult which stored callback to answer: 110 for the
     * single-Uri openFileChooser path and 111 for the Uri-array onShowFileChooser path.
     */
    private static final int FILE_CHOOSER_ANDROID4 = 110;
    private static final int FILE_CHOOSER_ANDROID5 = 111;

    private Fragment fragment;
    /**
     * Each callback is held only from the start of the chooser until its result arrives, then
     * reset to null.
     */
    private ValueCallback<Uri> uploadFile;
    private ValueCallback<Uri[]> filePathCallback;

    public IMurWebChromeClient(Fragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        try {
            // Only error-level messages are logged; every message still goes on to the default
            // handling.
            if (ConsoleMessage.MessageLevel.ERROR == cm.messageLevel()) {
                IMurLog.e(TAG, "--Exception--:" + cm.message() + " -- from line " + cm.lineNumber() + " of " + cm.sourceId());
            }
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }

        return super.onConsoleMessage(cm);
    }

    /**
     * Ignores its argument. Closing happens asynchronously on the UI thread, and the page receives
     * the string 0 as the prompt's value.
     */
    private String promptCloseWebView(JSONObject jsonObject) {
        WebViewManager.close();
        return String.valueOf(0);
    }

    /**
     * The page calls prompt() with JSON such as {"method":"closeWebView"}, and that method closes
     * the survey and confirms "0"; any other message is cancelled, so the page's prompt returns.
     * Returning true for every message keeps the native prompt dialog from appearing.
     */
    @Override
    public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
        try {
            JSONObject jsonObject = new JSONObject(message);

            // getString throws when method is missing, and non-JSON messages already throw in the
            // constructor; both cases end up cancelled below.
            if ("closeWebView".equals(jsonObject.getString("method"))) {
                result.confirm(promptCloseWebView(jsonObject));
                return true;
            }
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }

        result.cancel();
        return true;
    }

    /**
     * Returning true tells the WebView that this client owns the callback and will answer it with
     * the result. fileChooserParams are ignored, and any file type is offered.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams) {
        try {
            filePathCallback = callback;
            startActivityForResult(FILE_CHOOSER_ANDROID5);
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }

        return true;
    }

    /**
     * Older entry point with a single-Uri callback; acceptType and capture are ignored.
     */
    @Override
    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        try {
            uploadFile = callback;
            startActivityForResult(FILE_CHOOSER_ANDROID4);
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

    private void startActivityForResult(int requestCode) {
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type is allowed, and CATEGORY_OPENABLE limits the choices to content that
            // can be opened as a stream.
            i.setType("*/*");
            fragment.startActivityForResult(Intent.createChooser(i, "Choose files"), requestCode);
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case FILE_CHOOSER_ANDROID5:
                try {
                    // With no stored callback, for example after a repeated or stray result, there
                    // is nothing to answer.
                    if (filePathCallback == null) return;

                    Uri result = null;

                    if (intent != null && resultCode == Activity.RESULT_OK) {
                        result = intent.getData();
                    }

                    // A cancelled or empty pick passes null rather than an empty array; a
                    // successful pick yields a one-element array.
                    filePathCallback.onReceiveValue(result == null ? null : new Uri[] {result});
                    filePathCallback = null;
                } catch (Exception e) {
                    IMurLog.e(TAG, e);
                }

                break;
            case FILE_CHOOSER_ANDROID4:
                try {
                    if (uploadFile == null) return;

                    Uri result = null;

                    if (intent != null && resultCode == Activity.RESULT_OK) {
                        result = intent.getData();
                    }

                    uploadFile.onReceiveValue(result);
                    uploadFile = null;
                } catch (Exception e) {
                    IMurLog.e(TAG, e);
                }

                break;
        }
    }
}
