package com.belmeno.mgpa.bgdownload;

/**
 * 后台预下载对外接口
 */
public interface IBgPreDownloader {

    void setBgPreDownloadCallback(IBgPreDownloadCallback listener);

    boolean init(PreDownloadConfig config);

    void start();

    void stop();

    void destroy();

    void updateTask();

    PreDownloadJobInfo getTasks();

    String queryTask(boolean isCache);

    void registerDownloadStatusListener(IPreDownloadJobListener listener);

    void unregisterDownloadStatusListener(IPreDownloadJobListener listener);

    void cleanPreDownloadFile(String[] fileNames);
}
