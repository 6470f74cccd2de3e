/*
 * Collects log sinks and sends every log line to each of them in the order they were registered.
 * All access to the list holds the class lock, so a node added during a println call waits until
 * that dispatch finishes. Null nodes are ignored.
 */
package log;

import com.tencent.gcloud.httpdns.base.log.ILogNode;

import java.util.ArrayList;
import java.util.List;

public final class LogDispatcher {

    private static final List<ILogNode> logNodes = new ArrayList<>();

    public static void addLogNode(final ILogNode node) {
        if (null == node) {
            return;
        }
        synchronized (LogDispatcher.class) {
            logNodes.add(node);
        }
    }

    public static int getNodeCount() {
        synchronized (LogDispatcher.class) {
            return logNodes.size();
        }
    }

    public static void println(final int priority, String tag, final String msg, Throwable tr) {
        synchronized (LogDispatcher.class) {
            for (ILogNode node : logNodes) {
                node.println(priority, tag, msg, tr);
            }
        }
    }

}
