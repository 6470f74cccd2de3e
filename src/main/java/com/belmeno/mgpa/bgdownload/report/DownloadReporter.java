package com.belmeno.mgpa.bgdownload.report;

import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Logs the pre-download events and counts them for the crash report's user data.
 */
public class DownloadReporter {

    private static final String TAG = "MGPA-DownloadReporter";

    private static final AtomicInteger binds = new AtomicInteger();
    private static final AtomicInteger fetches = new AtomicInteger();
    private static final AtomicInteger fetchFails = new AtomicInteger();
    private static final AtomicInteger completes = new AtomicInteger();
    private static final AtomicInteger fails = new AtomicInteger();
    private static final AtomicInteger deletes = new AtomicInteger();

    /**
     * A file removed from the download folder.
     */
    public static void report(File file, boolean deleted, String ext) {
        if (deleted) {
            deletes.incrementAndGet();
        }
        LogUtil.d(TAG, "[delete]: " + file + " deleted: " + deleted + " " + ext);
    }

    /**
     * A file's download event.
     */
    public static void report(String ext, PreDownloadPkg pkg, String action, long speed, String ext2,
                              String errorCode, String extra) {
        if (pkg.getStatus() == PreDownloadPkg.DownloadStatus.COMPLETE) {
            completes.incrementAndGet();
        } else if (pkg.getStatus() == PreDownloadPkg.DownloadStatus.FAILED) {
            fails.incrementAndGet();
        }
        LogUtil.d(TAG, "[download]: " + pkg.getFileName() + " " + pkg.getStatus() + " " + pkg.progress
                + "% speed: " + speed + " errorCode: " + errorCode);
    }

    /**
     * The end of a job info fetch; an empty code is a success.
     */
    public static void report(String ext, String errorCode) {
        fetches.incrementAndGet();
        if (!errorCode.isEmpty()) {
            fetchFails.incrementAndGet();
        }
        LogUtil.d(TAG, "[fetch]: errorCode: " + errorCode + " " + ext);
    }

    public static void onServiceBind() {
        LogUtil.d(TAG, "[bind]: count: " + binds.incrementAndGet());
    }

    public static void fillUserData(Map<String, String> userData) {
        userData.put("preDownloadBinds", String.valueOf(binds.get()));
        userData.put("preDownloadFetches", fetches.get() + "/" + fetchFails.get());
        userData.put("preDownloadFiles", completes.get() + "/" + fails.get());
        userData.put("preDownloadDeletes", String.valueOf(deletes.get()));
    }
}
