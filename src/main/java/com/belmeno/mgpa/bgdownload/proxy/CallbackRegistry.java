package com.belmeno.mgpa.bgdownload.proxy;

import com.belmeno.mgpa.bgdownload.IBgPreDownloadCallback;

/**
 * Holds the in-process progress callback; get() never answers null.
 */
public class CallbackRegistry {

    private static final IBgPreDownloadCallback EMPTY = new IBgPreDownloadCallback() {
        @Override
        public void notifyCurrentBgDownloadInfo(String downloadInfo) {
        }

        @Override
        public void onTotalProgressChange(int progress) {
        }
    };

    private static volatile IBgPreDownloadCallback callback;

    public static void setCallback(IBgPreDownloadCallback listener) {
        callback = listener;
    }

    public static IBgPreDownloadCallback get() {
        IBgPreDownloadCallback current = callback;
        return current != null ? current : EMPTY;
    }
}
