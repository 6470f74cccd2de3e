// Stand-in for the push SDK's message payload (also the base of the shown and clicked results).
package com.tencent.android.tpush;

public class XGPushTextMessage {
    final String title;
    final String content;
    final String customContent;

    public XGPushTextMessage(String title, String content, String customContent) {
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    public String getTitle() { return title; }

    public String getContent() { return content; }

    public String getCustomContent() { return customContent; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + title + ", " + content + ", " + customContent + "]";
    }
}
