package com.belmeno.mgpa.bgdownload;

import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg;
import com.belmeno.mgpa.bgdownload.core.PreDownloadRepository;
import com.belmeno.mgpa.bgdownload.util.DeviceInfo;
import com.belmeno.mgpa.toolkit.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A game using the pre-download in its own process: fetch the job, download it, query it.
 */
@RunWith(RobolectricTestRunner.class)
public class BgPreDownloadManagerExample {

    private final BlockingQueue<PreDownloadJobStatus> statuses = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        System.setProperty(PreDownloadRepository.KEY_SERVER, System.getProperty("server", "http://127.0.0.1:8080"));
        AppUtil.init(RuntimeEnvironment.getApplication());
        DeviceInfo.init();
        int freeBlocks = Integer.getInteger("freeMb", 1024) * 256;
        ShadowStatFs.registerStats(DeviceInfo.getDownloadPath(), freeBlocks, freeBlocks, freeBlocks);

        BgPreDownloadManager manager = BgPreDownloadManager.getInstance();
        System.out.println("init: " + manager.init(new PreDownloadConfig(true, DeviceInfo.getDownloadPath(),
                Long.getLong("limitedSpeed", 0), System.getProperty("token", "t1"), CtrlRole.ROM, false)));
        manager.setBgPreDownloadCallback(new IBgPreDownloadCallback() {
            @Override
            public void notifyCurrentBgDownloadInfo(String downloadInfo) {
                System.out.println("progress info: " + downloadInfo);
            }

            @Override
            public void onTotalProgressChange(int progress) {
                System.out.println("total progress: " + progress);
            }
        });
        manager.registerDownloadStatusListener(new IPreDownloadJobListener() {
            @Override
            public void onPreDownloadJobStatusChange(PreDownloadJobStatus status, PreDownloadJobInfo jobInfo) {
                System.out.println("job: " + status + " " + jobInfo.endReason);
                statuses.add(status);
            }

            @Override
            public void onPreDownloadFileStatusChange(PreDownloadPkg.DownloadStatus status, PreDownloadJobInfo.PreDownloadPkgInfo info) {
                System.out.println("file: " + info.fileName + " " + status + " " + info.progress + "%");
            }
        });
        manager.updateTask();
        if (waitFor(PreDownloadJobStatus.INFO_FETCH_END) == PreDownloadJobStatus.INFO_FETCH_END) {
            manager.start();
            waitFor(PreDownloadJobStatus.FOLLOW_END);
        }
        System.out.println("queryTask(true): " + manager.queryTask(true));
        System.out.println("download folder: " + Arrays.toString(new File(DeviceInfo.getDownloadPath()).list()));
    }

    /** The wanted status, or FOLLOW_END when the job ended first; null on timeout. */
    private PreDownloadJobStatus waitFor(PreDownloadJobStatus wanted) throws InterruptedException {
        PreDownloadJobStatus status;
        while ((status = statuses.poll(Integer.getInteger("wait", 60), TimeUnit.SECONDS)) != null) {
            if (status == wanted || status == PreDownloadJobStatus.FOLLOW_END) {
                return status;
            }
        }
        System.out.println("no " + wanted + " in time");
        return null;
    }
}
