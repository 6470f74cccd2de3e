package com.belmeno.tgpa.bgdownload;

import com.belmeno.tgpa.bgdownload.IPreDownloadCallback;

interface IBgPreDownloadServer {
    void startPreDownload(String config);
    void pausePreDownload();
    void deletePreDownloadFiles(in String[] filenames);
    int getVersion();
    void registerPreDownloadEventCallback(IPreDownloadCallback callback);
    void unregisterPreDownloadEventCallback();
    void getPreDownloadFilesInfo();
}
