package com.belmeno.mgpa.predownload;

import java.util.List;

/**
 * What the game asks an app store about the files it pre-downloaded for it.
 */
public interface PreDownloadApi {
    String TAG = "MGPA-PreDownload";

    boolean isSupportPreDownload();

    void setDownloadEnabled(boolean state);

    void deleteTasks(boolean isFinish);

    String getFileUri(String md5, String zipMd5);

    void notifyPreload(String s, boolean b, String s1);

    boolean deleteFiles(List<String> files);
}
