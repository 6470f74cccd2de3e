/*
 * A WebView subclass from the SDK's WebView that only adds a constructor taking a Context.
 */
package com.tencent.imur.survey.webview;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;

public class IMurWebView extends WebView {
    public IMurWebView(Context context) {
        super(context);
    }
}
