package com.belmeno.mgpa.bgdownload;

/**
 * Job status; the core and the service compare ordinals, so the order matters.
 */
public enum PreDownloadJobStatus {
    NONE, INFO_FETCH_START, INFO_FETCH_END, DOWNLOAD_START, DOWNLOAD_PAUSE, FOLLOW_END
}
