// Stand-in for the web view SDK's WebView: the system android.webkit.WebView itself.
package com.tencent.smtt.sdk;

import android.content.Context;

public class WebView extends android.webkit.WebView {
    public WebView(Context context) {
        super(context);
    }
}
