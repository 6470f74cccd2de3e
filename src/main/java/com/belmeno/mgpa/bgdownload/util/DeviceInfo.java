package com.belmeno.mgpa.bgdownload.util;

import android.os.StatFs;

import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;

import java.io.File;
import java.util.Locale;

/**
 * The device facts the pre-download needs: its folder and the free space there.
 */
public class DeviceInfo {

    /**
     * Creates the download folder, so its free space can be read.
     */
    public static void init() {
        FileUtil.createOrExistsDir(new File(getDownloadPath()));
    }

    public static String getDownloadPath() {
        return SdkUtil.getPreDownloadDir();
    }

    /**
     * Free bytes for the app in the download folder's file system, 0 when unknown.
     */
    public static long getAvailableSpace() {
        try {
            return new StatFs(getDownloadPath()).getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond < 1024) {
            return bytesPerSecond + " B/s";
        }
        if (bytesPerSecond < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB/s", bytesPerSecond / 1024f);
        }
        return String.format(Locale.US, "%.1f MB/s", bytesPerSecond / (1024f * 1024f));
    }
}
