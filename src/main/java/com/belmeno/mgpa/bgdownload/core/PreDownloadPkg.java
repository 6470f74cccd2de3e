/*
 * Describes one package to pre-download: its checksum, a DownloadInfo built from the URL, name and
 * size together with the manager's current settings, and mutable status and progress fields that
 * other code updates. fromJson builds instances from task entries, and toJson reports their state.
 */
package com.belmeno.mgpa.bgdownload.core;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.tencent.tkd.downloader.DownloadInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预下载文件包元信息类
 */
public class PreDownloadPkg {

    private final String md5;
    public long size;
    private final DownloadInfo downloadInfo;
    private DownloadStatus status;
    public int progress;
    public int retryCount;
    public String errorCode;
    public int lastLoggedProgress;
    public String extraInfo;
    public StringBuilder outputLog;
    public StringBuilder errorLog;

    /**
     * 下载状态枚举
     */
    public enum DownloadStatus {
        FAILED(-1), CREATED(0), START(1), PROGRESS(2), PAUSE(3), COMPLETE(4);

        private int status;

        DownloadStatus(int status) {
            this.status = status;
        }
    }

    /**
     * Requires the keys pkg, md5, url and size; getString and getLong throw JSONException when any
     * of them is missing, so a bad entry never yields a partly filled package.
     */
    public static PreDownloadPkg fromJson(JSONObject jsonObj) throws JSONException {
        String fileName = jsonObj.getString("pkg");
        String md5 = jsonObj.getString("md5");
        String url = jsonObj.getString("url");
        long size = jsonObj.getLong("size");

        return new PreDownloadPkg(fileName, md5, url, size, BgPreDownloadManager.mConfig.isCanMobileNet());
    }

    public PreDownloadPkg(String fileName, String md5, String url, long size, boolean canMobile) {
        // The mobile-network flag passed by fromJson and the target folder both come from
        // BgPreDownloadManager.mConfig at construction time, so a package keeps the settings in
        // force when it was built even if init later replaces the config.
        downloadInfo = new DownloadInfo.Builder(url)
                .fileSize(size)
                .fileName(fileName)
                .mobileCanDownload(canMobile)
                .folderPath(BgPreDownloadManager.mConfig.getDownloadPath())
                .build();
        this.md5 = md5;
        status = DownloadStatus.CREATED;
        outputLog = new StringBuilder();
        errorLog = new StringBuilder();
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    public void noteMessage(String message) {
    }

    public String getFileName() {
        return downloadInfo.fileName;
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    /**
     * The output keys differ from the input keys of fromJson (fileSize and fileName instead of
     * size and pkg), so this form cannot be passed back to fromJson. A JSONException is printed,
     * and the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fileSize", downloadInfo.fileSize);
            jsonObject.put("progress", progress);
            jsonObject.put("downloadStatus", status);
            jsonObject.put("md5", md5);
            jsonObject.put("fileName", downloadInfo.fileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getMd5() {
        return md5;
    }

    public long getFileSize() {
        return downloadInfo.fileSize;
    }
}
