// Stand-in for the TKD downloader library: listener of the download tasks.
package com.tencent.tkd.downloader;

public interface DownloadListener {
    void onDownloadStatusChanged(DownloadStatus downloadStatus, DownloadTaskInfo info);
}
