// Stand-in for the push SDK's "notification clicked" result.
package com.tencent.android.tpush;

public class XGPushClickedResult extends XGPushTextMessage {
    public XGPushClickedResult(String title, String content, String customContent) {
        super(title, content, customContent);
    }
}
