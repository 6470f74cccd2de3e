package com.belmeno.mgpa.bgdownload;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.belmeno.mgpa.bgdownload.core.PreDownloadRepository;
import com.belmeno.mgpa.bgdownload.core.PreDownloadService;
import com.belmeno.mgpa.bgdownload.util.DeviceInfo;
import com.belmeno.tgpa.bgdownload.IBgPreDownloadServer;
import com.belmeno.tgpa.bgdownload.IPreDownloadCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A client app binding the pre-download service: -Daction=start|pause|info|delete|close.
 */
@RunWith(RobolectricTestRunner.class)
public class PreDownloadServiceExample {

    private final BlockingQueue<String> keys = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        System.setProperty(PreDownloadRepository.KEY_SERVER, System.getProperty("server", "http://127.0.0.1:8080"));
        String config = System.getProperty("config", "{\"canDownloadMobile\":true,\"limitedSpeed\":0,\"token\":\"t1\"}");
        String action = System.getProperty("action", "start");
        String files = System.getProperty("files", "");
        // The device: free space in MB and whether Wi-Fi is on.
        int freeBlocks = Integer.getInteger("freeMb", 1024) * 256;
        if (Boolean.parseBoolean(System.getProperty("wifi", "true"))) {
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                            NetworkInfo.State.CONNECTED));
        }

        PreDownloadService service = Robolectric.buildService(PreDownloadService.class).create().get();
        File dir = new File(DeviceInfo.getDownloadPath());
        ShadowStatFs.registerStats(dir, freeBlocks, freeBlocks, freeBlocks);
        IBgPreDownloadServer server = IBgPreDownloadServer.Stub.asInterface(service.onBind(new Intent()));
        server.registerPreDownloadEventCallback(new IPreDownloadCallback.Stub() {
            @Override
            public void onEvent(String key, String value) {
                System.out.println("event: " + key + " " + value);
                keys.add(key);
            }
        });
        System.out.println("version: " + server.getVersion());

        if (action.equals("info")) {
            server.getPreDownloadFilesInfo();
            waitFor("onFileInfo");
        } else {
            server.startPreDownload(config);
            if (action.equals("pause")) {
                waitFor("onStart", "onComplete", "onFail");
                server.pausePreDownload();
                waitFor("onPause", "onComplete", "onFail");
            } else if (action.equals("close")) {
                waitFor("onStart", "onComplete", "onFail");
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PreDownloadService.ACTION_CLOSE_PRE_DOWNLOAD));
                shadowOf(Looper.getMainLooper()).idle();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                waitFor("onUnbind");
            } else {
                waitFor("onComplete", "onFail");
                if (action.equals("delete")) {
                    server.deletePreDownloadFiles(files.isEmpty() ? null : files.split(","));
                }
            }
        }
        System.out.println("download folder " + dir + ":");
        for (File file : dir.listFiles()) {
            System.out.println("  " + file.getName() + " " + file.length());
        }
    }

    private void waitFor(String... wanted) throws InterruptedException {
        String key;
        while ((key = keys.poll(Integer.getInteger("wait", 60), TimeUnit.SECONDS)) != null) {
            if (Arrays.asList(wanted).contains(key)) {
                return;
            }
        }
        System.out.println("no " + String.join("/", wanted) + " in time");
    }
}
