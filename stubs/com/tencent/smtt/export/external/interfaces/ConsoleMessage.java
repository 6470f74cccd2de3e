// Stand-in for the web view SDK's ConsoleMessage: a copy of the system android.webkit.ConsoleMessage.
package com.tencent.smtt.export.external.interfaces;

public class ConsoleMessage extends android.webkit.ConsoleMessage {
    public ConsoleMessage(android.webkit.ConsoleMessage m) {
        super(m.message(), m.sourceId(), m.lineNumber(), m.messageLevel());
    }
}
