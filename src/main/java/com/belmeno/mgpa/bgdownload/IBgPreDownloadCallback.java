package com.belmeno.mgpa.bgdownload;

/**
 * Progress callback of the in-process caller.
 */
public interface IBgPreDownloadCallback {

    /**
     * The job's JSON (its files and their progress).
     */
    void notifyCurrentBgDownloadInfo(String downloadInfo);

    /**
     * Total progress in percent, -1 when the downloads are paused.
     */
    void onTotalProgressChange(int progress);
}
