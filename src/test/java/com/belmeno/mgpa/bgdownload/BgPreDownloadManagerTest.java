/*
 * Runs the shared manager singleton end to end against a local JobServer: init with a download
 * folder, job-info fetch, download, progress and info callbacks, saved state, file deletion, and
 * destroy. A listener pushes each job status into a queue that await() consumes in order. tearDown
 * stops the job through PreDownloadServiceTest.stopJob, then removes the listener and callback, so
 * the singleton carries nothing into the next test.
 */
package com.belmeno.mgpa.bgdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg;
import com.belmeno.mgpa.bgdownload.core.PreDownloadRepository;
import com.belmeno.mgpa.bgdownload.core.PreDownloadServiceTest;
import com.belmeno.mgpa.bgdownload.util.DeviceInfo;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.JobServer;

@RunWith(RobolectricTestRunner.class)
public class BgPreDownloadManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * getInstance() returns the same object in every test, which is why tearDown must undo
     * registrations.
     */
    private final BgPreDownloadManager manager = BgPreDownloadManager.getInstance();
    private final BlockingQueue<PreDownloadJobStatus> statuses = new LinkedBlockingQueue<>();
    /**
     * Only job-level statuses are queued; the file-level callback is left empty.
     */
    private final IPreDownloadJobListener listener = new IPreDownloadJobListener() {
        @Override
        public void onPreDownloadJobStatusChange(PreDownloadJobStatus status, PreDownloadJobInfo jobInfo) {
            statuses.add(status);
        }

        @Override
        public void onPreDownloadFileStatusChange(PreDownloadPkg.DownloadStatus status, PreDownloadJobInfo.PreDownloadPkgInfo info) {
        }
    };
    private HttpServer server;

    @After
    public void tearDown() throws Exception {
        // The job is stopped before the listener is removed, so no late status from this test
        // lands in a later test's queue.
        PreDownloadServiceTest.stopJob();
        manager.unregisterDownloadStatusListener(listener);
        manager.setBgPreDownloadCallback(null);
        // initKeepsTheConfigWhenRejected never starts a server, so the field can be null.
        if (server != null) {
            server.stop(0);
        }
    }

    private PreDownloadConfig config(CtrlRole role, String path) {
        // Only the control role and the download path vary between tests; the other arguments stay
        // fixed.
        return new PreDownloadConfig(true, path, 0, "t1", role, false);
    }

    /** Serves serverDir's files as the job, inits the manager and answers the download folder. */
    private File serveAndInit(File serverDir) throws Exception {
        // Port 0 lets the system pick a free port, which is then read back to build the server
        // URL.
        server = JobServer.start(serverDir, 0, true, 0);
        // The repository takes its server base URL from this system property, so it must be set
        // before init and before any fetch.
        System.setProperty(PreDownloadRepository.KEY_SERVER, "http://127.0.0.1:" + server.getAddress().getPort());
        AppUtil.init(RuntimeEnvironment.getApplication());
        DeviceInfo.init();
        // The download folder comes from DeviceInfo, not from the temporary folder, so files land
        // where the manager looks for them.
        File downloadDir = new File(DeviceInfo.getDownloadPath());
        // Gives the folder 100000 blocks, all free and available, so the manager's space checks
        // find room.
        ShadowStatFs.registerStats(downloadDir, 100_000, 100_000, 100_000);
        assertTrue(manager.init(config(CtrlRole.ROM, downloadDir.getPath())));
        return downloadDir;
    }

    private void await(PreDownloadJobStatus wanted) throws InterruptedException {
        PreDownloadJobStatus status;
        // Each poll waits up to 15 s for the next status. Statuses other than the wanted one are
        // consumed and dropped. Because every new status restarts the wait, the total time can
        // exceed 15 s; only a 15 s silence fails the test.
        while ((status = statuses.poll(15, TimeUnit.SECONDS)) != null) {
            if (status == wanted) {
                return;
            }
        }
        throw new AssertionError("no " + wanted);
    }

    @Test
    public void inProcessJobDownloadsAndSavesEachFile() throws Exception {
        File serverDir = tmp.newFolder();
        // A single all-zero 4000-byte file is the whole job.
        Files.write(new File(serverDir, "a.bin").toPath(), new byte[4000]);
        File downloadDir = serveAndInit(serverDir);

        CountDownLatch full = new CountDownLatch(1);
        StringBuilder lastInfo = new StringBuilder();
        manager.setBgPreDownloadCallback(new IBgPreDownloadCallback() {
            @Override
            public void notifyCurrentBgDownloadInfo(String downloadInfo) {
                // Only the latest info string is kept, so the check below sees the final report.
                lastInfo.setLength(0);
                lastInfo.append(downloadInfo);
            }

            @Override
            public void onTotalProgressChange(int progress) {
                // The latch opens only at 100, so it proves the download reached full progress.
                if (progress == 100) {
                    full.countDown();
                }
            }
        });
        manager.registerDownloadStatusListener(listener);
        // updateTask fetches the job info; start is called only after INFO_FETCH_END, so the
        // manager already knows the files.
        manager.updateTask();
        await(PreDownloadJobStatus.INFO_FETCH_END);
        manager.start();
        await(PreDownloadJobStatus.FOLLOW_END);
        // Progress may arrive after FOLLOW_END, so the latch gets its own 5 s wait.
        assertTrue(full.await(5, TimeUnit.SECONDS));
        assertSame(EndReason.DOWNLOAD_COMPLETE, manager.getTasks().endReason);
        assertTrue(lastInfo.toString().contains("COMPLETE"));
        assertTrue(new File(downloadDir, "a.bin").isFile());
        // What a restarted process reads with queryTask(true).
        assertTrue(new PreDownloadRepository().load().contains("\"downloadStatus\":\"COMPLETE\""));

        // Deleting by name removes both the file on disk and its entry in the task info that
        // queryTask(false) returns.
        manager.cleanPreDownloadFile(new String[] {"a.bin"});
        assertFalse(new File(downloadDir, "a.bin").exists());
        assertFalse(manager.queryTask(false).contains("a.bin"));
    }

    @Test
    public void destroyStopsRunningDownloadsAndClearsTheFolder() throws Exception {
        File serverDir = tmp.newFolder();
        // Both files are 2000 bytes to match the length stallFiles announces.
        Files.write(new File(serverDir, "a.bin").toPath(), new byte[2000]);
        Files.write(new File(serverDir, "b.bin").toPath(), new byte[2000]);
        File downloadDir = serveAndInit(serverDir);
        // a.bin stalls halfway until released; b.bin waits behind it.
        CountDownLatch release = new CountDownLatch(1);
        // Replaces the files handler: a.bin stops after 1000 bytes until release counts down.
        PreDownloadServiceTest.stallFiles(server, release);
        manager.registerDownloadStatusListener(listener);
        manager.updateTask();
        await(PreDownloadJobStatus.INFO_FETCH_END);
        manager.start();
        File partial = new File(downloadDir, "a.bin");
        // Polls every 100 ms, at most 150 times (15 s), until half of a.bin is on disk.
        for (int i = 0; i < 150 && partial.length() < 1000; i++) {
            Thread.sleep(100);
        }
        // Exactly 1000 bytes shows the download is running and stuck at the stall point.
        assertEquals(1000, partial.length());

        // destroy runs while a.bin's connection is still open. Releasing the server afterwards and
        // waiting 1 s then checks that the unblocked download recreates nothing in the folder.
        manager.destroy();
        release.countDown();
        Thread.sleep(1000);
        assertArrayEquals(new String[0], downloadDir.list());
    }

    @Test
    public void initKeepsTheConfigWhenRejected() throws Exception {
        // The application is set up here because this test skips serveAndInit.
        AppUtil.init(RuntimeEnvironment.getApplication());
        String path = tmp.newFolder().getPath();
        // A ROM role with an existing folder is accepted and becomes the stored config.
        assertTrue(manager.init(config(CtrlRole.ROM, path)));
        // The three rejected configs use a NONE role, an empty path, and a path below a regular
        // file, which cannot be a folder.
        assertFalse(manager.init(config(CtrlRole.NONE, tmp.newFolder().getPath())));
        assertFalse(manager.init(config(CtrlRole.ROM, "")));
        assertFalse(manager.init(config(CtrlRole.ROM, tmp.newFile().getPath() + "/sub")));
        // mConfig is static, and after the rejections it must still hold the first accepted path.
        assertEquals(path, BgPreDownloadManager.mConfig.getDownloadPath());
    }
}
