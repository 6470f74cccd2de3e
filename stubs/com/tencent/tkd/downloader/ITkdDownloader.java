// Stand-in for the TKD downloader library: the downloader's interface.
package com.tencent.tkd.downloader;

import java.util.List;

public interface ITkdDownloader {
    /** 0 when the task is queued (or already complete), else an error code. */
    int startDownload(DownloadInfo info);

    void pauseDownload(String url);

    void deleteDownload(String url);

    DownloadTaskInfo getDownload(String url);

    List<DownloadTaskInfo> getAllDownloadList();

    void addDownloadListener(DownloadListener listener);

    void removeDownloadListener(DownloadListener listener);
}
