package com.belmeno.mgpa.toolkit.util;

/**
 * Closes cursors, provider clients and streams without failing.
 */
public class CloserUtil {
    public static void close(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // ignored
        }
    }
}
