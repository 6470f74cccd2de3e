/*
 * Drives PreDownloadService through its bound binder interface against a local JobServer serving
 * two random files. It checks the events the service sends back: start, complete and its state,
 * fail codes, pause, file info and unbind. setUp creates and binds the service and registers one
 * Events callback. tearDown stops the job and every server started. The static stopJob and
 * stallFiles are shared with the manager test.
 */
package com.belmeno.mgpa.bgdownload.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.mgpa.bgdownload.CtrlRole;
import com.belmeno.mgpa.bgdownload.util.DeviceInfo;
import com.belmeno.tgpa.bgdownload.IBgPreDownloadServer;
import com.belmeno.tgpa.bgdownload.IPreDownloadCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.JobServer;

@RunWith(RobolectricTestRunner.class)
public class PreDownloadServiceTest {

    /**
     * Base job config. Some tests derive variants by replacing "t1" (the token) or "true", the
     * only occurrence of that text.
     */
    private static final String CONFIG = "{\"canDownloadMobile\":true,\"limitedSpeed\":0,\"token\":\"t1\"}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every serve call adds a server here so tearDown can stop them all, while the system property
     * always points at the latest one.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private final Events events = new Events();
    private PreDownloadService service;
    private IBgPreDownloadServer server;
    private File serverDir;
    private File downloadDir;

    /**
     * Extends the binder Stub so it can be passed through the service interface. Every event is
     * recorded as "key value".
     */
    static class Events extends IPreDownloadCallback.Stub {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override
        public void onEvent(String key, String value) {
            queue.add(key + " " + value);
        }

        /** The next event whose key is one of keys, as "key value". */
        String await(String... keys) throws InterruptedException {
            // One 15 s deadline covers the whole wait, unlike the manager test's per-poll wait.
            // Events with other keys are consumed and dropped.
            long end = System.currentTimeMillis() + 15_000;
            String event;
            // Polls with the time left. Once the deadline passes, the timeout is zero or negative,
            // so poll returns at once and the loop ends with null.
            while ((event = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                for (String key : keys) {
                    if (event.startsWith(key + " ")) {
                        return event;
                    }
                }
            }
            throw new AssertionError("no event " + String.join("/", keys));
        }
    }

    @Before
    public void setUp() throws Exception {
        serverDir = tmp.newFolder("server");
        // The files are 3000 and 5000 bytes, so they differ in size as well as in content.
        write("a.bin", 3000);
        write("b.bin", 5000);
        // The first server allows the job and has no retry delay.
        serve(true, 0);
        service = Robolectric.buildService(PreDownloadService.class).create().get();
        downloadDir = new File(DeviceInfo.getDownloadPath());
        // Gives the download folder 100000 free and available blocks, so the space check passes
        // unless a test overrides it.
        ShadowStatFs.registerStats(downloadDir, 100_000, 100_000, 100_000);
        // The binder is in-process, so asInterface returns a proxy over the service itself. The
        // callback is registered under the current calling uid.
        server = IBgPreDownloadServer.Stub.asInterface(service.onBind(new Intent()));
        server.registerPreDownloadEventCallback(events);
    }

    @After
    public void tearDown() throws Exception {
        // The service is also a status listener of the manager singleton, so it is removed only
        // after the job has stopped.
        stopJob();
        BgPreDownloadManager.getInstance().unregisterDownloadStatusListener(service);
        for (HttpServer s : servers) {
            s.stop(0);
        }
    }

    /**
     * Pauses what still downloads, forgets the job and waits for the core's thread, so nothing
     * reports to the listeners while the next test adds its own.
     */
    public static void stopJob() throws InterruptedException {
        drain(); // a fetch may still schedule its download task
        // The manager is stopped first, and the core only after a drain, so any follow-up work the
        // manager queues runs before the core forgets the job.
        BgPreDownloadManager.getInstance().stop();
        drain();
        PreDownloadCore.getInstance().stop();
        drain();
    }

    private static void drain() throws InterruptedException {
        // Queues a countdown on the core's scheduler and waits up to 15 s for it to run; a timeout
        // fails the test.
        CountDownLatch done = new CountDownLatch(1);
        PreDownloadCore.getInstance().scheduler.schedule(done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
    }

    /** Every file sends 1000 of its 2000 bytes, then stalls until release counts down. */
    public static void stallFiles(HttpServer s, CountDownLatch release) {
        // Replaces the default file handler for every path under /files/ on the given server.
        s.removeContext("/files/");
        s.createContext("/files/", exchange -> {
            // Announces 2000 bytes, so after the first 1000 the client keeps waiting for more.
            exchange.sendResponseHeaders(200, 2000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            try {
                // If never released, the handler sends the rest anyway after 15 s.
                release.await(15, TimeUnit.SECONDS);
                exchange.getResponseBody().write(new byte[1000]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
    }

    private void write(String name, int size) throws Exception {
        File file = new File(serverDir, name);
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // Seeding with the size makes each file's bytes repeatable and different between a.bin and
        // b.bin.
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
    }

    private void serve(boolean allowed, int retryDelay) throws Exception {
        HttpServer s = JobServer.start(serverDir, 0, allowed, retryDelay);
        servers.add(s);
        // The repository always uses the server started last.
        System.setProperty(PreDownloadRepository.KEY_SERVER, "http://127.0.0.1:" + s.getAddress().getPort());
    }

    /** Starts with the config and answers the end event, then forgets the job. */
    private String end(String config) throws Exception {
        server.startPreDownload(config);
        String event = events.await("onComplete", "onFail");
        // Stops the core so the next end() call starts a fresh job instead of reporting this one
        // again.
        PreDownloadCore.getInstance().stop();
        return event;
    }

    @Test
    public void startDownloadsEveryFileThenCompletes() throws Exception {
        server.startPreDownload(CONFIG);
        // The onStart value lists the job's files.
        assertTrue(events.await("onStart").contains("a.bin"));
        // State "1" is what a job that downloaded every file reports.
        assertEquals("onComplete {\"state\":\"1\"}", events.await("onComplete", "onFail"));
        for (String name : new String[] {"a.bin", "b.bin"}) {
            // Each downloaded file must match its served original byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(serverDir, name).toPath()),
                    Files.readAllBytes(new File(downloadDir, name).toPath()));
        }
    }

    @Test
    public void pauseStopsRunningDownloads() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The files stall before the job starts. release is counted down in finally so the handler
        // threads do not hang for 15 s after a failed assertion.
        stallFiles(servers.get(0), release);
        try {
            server.startPreDownload(CONFIG);
            events.await("onStart");
            server.pausePreDownload();
            // Waiting on complete and fail too means a wrong ending fails the equality check at
            // once with the actual event, instead of timing out.
            assertEquals("onPause {\"state\":\"1\"}", events.await("onPause", "onComplete", "onFail"));
        } finally {
            release.countDown();
        }
    }

    @Test
    public void filesInfoFetchesTheJobFirst() throws Exception {
        // No job has been started, so the service first fetches the job info to answer.
        server.getPreDownloadFilesInfo();
        String info = events.await("onFileInfo");
        assertTrue(info.contains("a.bin") && info.contains("b.bin"));
        server.getPreDownloadFilesInfo();
        // A second request gives the same file info as the first.
        assertEquals(info, events.await("onFileInfo"));
    }

    @Test
    public void deleteRemovesNamedFilesInsideTheFolderOnly() throws Exception {
        // This file sits in the download folder's parent, one level above it.
        File outside = new File(downloadDir.getParentFile(), "outside.bin");
        Files.write(outside.toPath(), new byte[] {1});
        server.startPreDownload(CONFIG);
        events.await("onComplete");
        // "../outside.bin" climbs out of the folder; it must be ignored while a.bin is deleted.
        server.deletePreDownloadFiles(new String[] {"a.bin", "../outside.bin"});
        assertFalse(new File(downloadDir, "a.bin").exists());
        // b.bin was not named and the outside file was not reachable, so both must survive.
        assertTrue(new File(downloadDir, "b.bin").exists() && outside.exists());
        assertFalse(BgPreDownloadManager.getInstance().getTasks().jobSummary.contains("a.bin"));
        // A null list deletes every remaining job file.
        server.deletePreDownloadFiles(null);
        assertFalse(new File(downloadDir, "b.bin").exists());
    }

    @Test
    public void deleteBeforeAnyDownloadForgetsTheNamedFiles() throws Exception {
        server.getPreDownloadFilesInfo();
        events.await("onFileInfo");
        // As in a new process: the job is known, but no downloader was made yet.
        Field downloader = PreDownloadCore.class.getDeclaredField("downloader");
        downloader.setAccessible(true);
        downloader.set(PreDownloadCore.getInstance(), null);
        // "nope.bin" is not in the job and is skipped; a.bin leaves the summary while b.bin stays.
        server.deletePreDownloadFiles(new String[] {"nope.bin", "a.bin"});
        String summary = BgPreDownloadManager.getInstance().getTasks().jobSummary;
        assertFalse(summary.contains("a.bin"));
        assertTrue(summary.contains("b.bin"));
        // Delete all where the control role allows no downloader.
        downloader.set(PreDownloadCore.getInstance(), null);
        // With the NONE role no downloader can be made, so deleting all must still clear the
        // summary.
        BgPreDownloadManager.mConfig.setCtrlRole(CtrlRole.NONE);
        BgPreDownloadManager.getInstance().cleanPreDownloadFile(null);
        assertFalse(BgPreDownloadManager.getInstance().getTasks().jobSummary.contains("b.bin"));
    }

    @Test
    public void closeBroadcastUnbindsClientsOneSecondLater() throws Exception {
        server.startPreDownload(CONFIG);
        events.await("onComplete");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PreDownloadService.ACTION_CLOSE_PRE_DOWNLOAD));
        // Runs the tasks already due on the main looper; the unbind must not have happened yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.queue.toString().contains("onUnbind"));
        // Advancing the looper clock by 1 s runs the delayed unbind, which arrives with an empty
        // value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("onUnbind ", events.await("onUnbind"));
    }

    @Test
    public void eventsGoToRegisteredCallersAndLastUnbindStops() throws Exception {
        // The service reports interface version 1.
        assertEquals(1, server.getVersion());
        Events other = new Events();
        // Faking another calling uid registers the second callback under a different caller.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        server.registerPreDownloadEventCallback(other);
        // Malformed JSON fails with errorCode 1. The event goes only to the callback of the
        // current uid, so events stays empty.
        server.startPreDownload("{bad");
        assertEquals("onFail {\"errorCode\":\"1\"}", other.await("onFail"));
        assertTrue(events.queue.isEmpty());
        // Unregistering drops the callback of the faked uid; the file info that follows goes only
        // to events.
        server.unregisterPreDownloadEventCallback();
        ShadowBinder.setCallingUid(Process.myUid());
        server.getPreDownloadFilesInfo();
        events.await("onFileInfo");
        assertTrue(other.queue.isEmpty());

        // setUp's bind plus this one makes two clients: the first unbind leaves the service
        // running, and the second, the last, stops it.
        service.onBind(new Intent());
        service.onUnbind(new Intent());
        assertFalse(shadowOf(service).isStoppedBySelf());
        service.onUnbind(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void fileWithWrongMd5IsDeletedAndFails() throws Exception {
        // The server sends other bytes than the ones the job info's MD5s were computed from.
        servers.get(0).removeContext("/files/");
        // All-zero bytes differ from the random contents the job's MD5s describe.
        servers.get(0).createContext("/files/", exchange -> {
            exchange.sendResponseHeaders(200, 3000);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
        server.startPreDownload(CONFIG);
        // A checksum mismatch ends the job with errorCode 6, and neither file is left on disk.
        assertEquals("onFail {\"errorCode\":\"6\"}", events.await("onComplete", "onFail"));
        assertFalse(new File(downloadDir, "a.bin").exists() || new File(downloadDir, "b.bin").exists());
    }

    @Test
    public void serverAnswersEndTheJob() throws Exception {
        // Changing the token to the name of an empty folder in the server directory gives
        // onComplete with state 2 instead of 1.
        new File(serverDir, "empty").mkdir();
        assertEquals("onComplete {\"state\":\"2\"}", end(CONFIG.replace("t1", "empty")));
        // A server that refuses the job gives errorCode 5; with a 30 s retry delay it gives
        // errorCode 3 and passes delaySeconds 30 along.
        serve(false, 0);
        assertEquals("onFail {\"errorCode\":\"5\"}", end(CONFIG));
        serve(false, 30);
        assertEquals("onFail {\"errorCode\":\"3\",\"delaySeconds\":30}", end(CONFIG));
        // Binding and then closing a socket leaves a local port with nothing listening, so the
        // fetch cannot connect and fails with errorCode 6.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty(PreDownloadRepository.KEY_SERVER, "http://127.0.0.1:" + closed.getLocalPort());
        }
        assertEquals("onFail {\"errorCode\":\"6\"}", end(CONFIG));
    }

    @Test
    public void deviceChecksEndTheJob() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Makes a mobile network the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Replacing "true" forbids mobile downloads, so on mobile the job fails with errorCode 4.
        assertEquals("onFail {\"errorCode\":\"4\"}", end(CONFIG.replace("true", "false")));
        // One free block leaves too little space, which fails with errorCode 2.
        ShadowStatFs.registerStats(downloadDir, 100_000, 1, 1);
        assertEquals("onFail {\"errorCode\":\"2\"}", end(CONFIG));
    }
}
