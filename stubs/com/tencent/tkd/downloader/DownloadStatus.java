// Stand-in for the TKD downloader library: the states a download task reports.
package com.tencent.tkd.downloader;

public enum DownloadStatus {
    CREATE, START, PROGRESS, PAUSE, COMPLETE, FAILED
}
