package com.belmeno.mgpa.bgdownload.core;

import com.belmeno.mgpa.bgdownload.EndReason;
import com.belmeno.mgpa.bgdownload.PreDownloadJobStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 预下载任务：服务端下发的文件列表及其状态
 */
public class PreDownloadJob {

    /** Files keyed by url. */
    private final Map<String, PreDownloadPkg> pkgs = new ConcurrentSkipListMap<>();
    private PreDownloadJobStatus status = PreDownloadJobStatus.NONE;
    private EndReason endReason = EndReason.NONE;
    private String errorCode = "";
    private int retryDelay;
    private boolean allowed = true;
    private boolean cached;

    public Map<String, PreDownloadPkg> getPkgs() {
        return pkgs;
    }

    public PreDownloadPkg getPkg(String url) {
        return url == null ? null : pkgs.get(url);
    }

    public void addPkg(PreDownloadPkg pkg) {
        pkgs.put(pkg.getDownloadInfo().url, pkg);
    }

    public PreDownloadPkg findPkg(String fileName) {
        for (PreDownloadPkg pkg : pkgs.values()) {
            if (pkg.getFileName().equals(fileName)) {
                return pkg;
            }
        }
        return null;
    }

    public void removePkg(String fileName) {
        PreDownloadPkg pkg = findPkg(fileName);
        if (pkg != null) {
            pkgs.remove(pkg.getDownloadInfo().url);
        }
    }

    public boolean hasTasks() {
        return !pkgs.isEmpty();
    }

    public boolean hasPkgWithStatus(PreDownloadPkg.DownloadStatus downloadStatus) {
        for (PreDownloadPkg pkg : pkgs.values()) {
            if (pkg.getStatus() == downloadStatus) {
                return true;
            }
        }
        return false;
    }

    /**
     * Once the job info is fetched, the status follows the files: DOWNLOAD_START while one runs,
     * DOWNLOAD_PAUSE when paused, FOLLOW_END when all are complete or one failed.
     */
    public PreDownloadJobStatus getStatus() {
        if (status != PreDownloadJobStatus.INFO_FETCH_END || pkgs.isEmpty()) {
            return status;
        }
        if (hasPkgWithStatus(PreDownloadPkg.DownloadStatus.START) || hasPkgWithStatus(PreDownloadPkg.DownloadStatus.PROGRESS)) {
            return PreDownloadJobStatus.DOWNLOAD_START;
        }
        if (hasPkgWithStatus(PreDownloadPkg.DownloadStatus.PAUSE)) {
            return PreDownloadJobStatus.DOWNLOAD_PAUSE;
        }
        if (hasPkgWithStatus(PreDownloadPkg.DownloadStatus.FAILED) || !hasPkgWithStatus(PreDownloadPkg.DownloadStatus.CREATED)) {
            return PreDownloadJobStatus.FOLLOW_END;
        }
        return status;
    }

    public void setStatus(PreDownloadJobStatus status) {
        this.status = status;
    }

    /**
     * When the files ended the job, DOWNLOAD_ERROR if one failed, else DOWNLOAD_COMPLETE.
     */
    public EndReason getEndReason() {
        if (status == PreDownloadJobStatus.INFO_FETCH_END && getStatus() == PreDownloadJobStatus.FOLLOW_END) {
            return hasPkgWithStatus(PreDownloadPkg.DownloadStatus.FAILED) ? EndReason.DOWNLOAD_ERROR : EndReason.DOWNLOAD_COMPLETE;
        }
        return endReason;
    }

    public void setEndReason(EndReason endReason) {
        this.endReason = endReason;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /** Seconds the server asks to wait before retrying, 0 for none. */
    public int getRetryDelay() {
        return retryDelay;
    }

    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    /** True when the fetched files are the ones saved before, so the folder's files stay. */
    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /** Bytes of all files. */
    public long getRequiredSpace() {
        long space = 0;
        for (PreDownloadPkg pkg : pkgs.values()) {
            space += pkg.getFileSize();
        }
        return space;
    }

    /** Percent of all bytes downloaded. */
    public int getTotalProgress() {
        long total = getRequiredSpace();
        if (total <= 0) {
            return 0;
        }
        long done = 0;
        for (PreDownloadPkg pkg : pkgs.values()) {
            done += pkg.getFileSize() * pkg.progress;
        }
        return (int) (done / total);
    }

    public void reset() {
        pkgs.clear();
        status = PreDownloadJobStatus.NONE;
        endReason = EndReason.NONE;
        errorCode = "";
        retryDelay = 0;
        allowed = true;
        cached = false;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray files = new JSONArray();
            for (PreDownloadPkg pkg : pkgs.values()) {
                files.put(pkg.toJson());
            }
            json.put("allowed", allowed).put("retryDelay", retryDelay).put("errorCode", errorCode).put("files", files);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
