package com.belmeno.mgpa.toolkit.util;

import java.io.File;

/**
 * Folders the SDK keeps under the app's files.
 */
public class SdkUtil {
    /**
     * The pre-download folder: files/predownload of the app.
     */
    public static String getPreDownloadDir() {
        return new File(AppUtil.getAppContext().getFilesDir(), "predownload").getAbsolutePath();
    }
}
