package com.belmeno.mgpa.bgdownload;

import com.belmeno.mgpa.bgdownload.core.PreDownloadJob;
import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg;

/**
 * A snapshot of the job handed to listeners and callers.
 */
public class PreDownloadJobInfo {

    public PreDownloadJobStatus status;
    public EndReason endReason;
    /** The job's JSON. */
    public String jobSummary;
    public int retryDelaySeconds;

    public static PreDownloadJobInfo convertFrom(PreDownloadJob job) {
        PreDownloadJobInfo info = new PreDownloadJobInfo();
        info.status = job.getStatus();
        info.endReason = job.getEndReason();
        info.jobSummary = job.toJson();
        info.retryDelaySeconds = job.getRetryDelay();
        return info;
    }

    /**
     * A snapshot of one file.
     */
    public static class PreDownloadPkgInfo {
        public String fileName;
        public int progress;

        public static PreDownloadPkgInfo convertFrom(PreDownloadPkg pkg) {
            PreDownloadPkgInfo info = new PreDownloadPkgInfo();
            info.fileName = pkg.getFileName();
            info.progress = pkg.progress;
            return info;
        }
    }
}
