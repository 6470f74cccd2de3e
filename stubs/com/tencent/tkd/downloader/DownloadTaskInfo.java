// Stand-in for the TKD downloader library: the state of one download task.
package com.tencent.tkd.downloader;

public class DownloadTaskInfo {
    public final String url;
    public final String fileName;
    public final String folderPath;
    public volatile DownloadStatus downloadStatus = DownloadStatus.CREATE;
    public volatile int progress;
    public volatile long downloadedSize;
    /** Bytes per second. */
    public volatile long speed;
    public volatile ErrorDetail errorDetail;

    public static class ErrorDetail {
        /** The HTTP status, or -1 for an I/O error. */
        public final int errCode;

        public ErrorDetail(int errCode) {
            this.errCode = errCode;
        }
    }

    DownloadTaskInfo(DownloadInfo info) {
        url = info.url;
        fileName = info.fileName;
        folderPath = info.folderPath;
    }
}
