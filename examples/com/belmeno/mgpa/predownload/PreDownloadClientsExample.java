package com.belmeno.mgpa.predownload;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appstore.PreloadStoreProvider;

/** Installs both app-store stand-ins with the given rows and asks each client everything. */
@RunWith(RobolectricTestRunner.class)
public class PreDownloadClientsExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUtil.init(app);
        String rows = System.getProperty("pd.rows",
                "a1b2c3,content://store/files/game.zip,2;d4e5f6,content://store/files/patch.zip,1");
        String md5 = System.getProperty("pd.md5", "a1b2c3");
        String files = System.getProperty("pd.files", "game.zip");
        boolean finished = Boolean.parseBoolean(System.getProperty("pd.finished", "true"));
        if (Boolean.parseBoolean(System.getProperty("pd.marker", "false"))) {
            new File(SdkUtil.getPreDownloadDir()).mkdirs();
            new File(SdkUtil.getPreDownloadDir(), "noDeletePD.tmp").createNewFile();
        }
        String[][] stores = {
                {"com.tencent.mobileqq.openapi.provider", System.getProperty("pd.qqSupport", "1")},
                {"com.xiaomi.gamecenter.preload", System.getProperty("pd.xiaomiSupport", "1")}};
        PreDownloadApi[] clients = {new QqPreDownloadClient(), new XiaomiPreDownloadClient()};
        for (int i = 0; i < 2; i++) {
            Robolectric.buildContentProvider(PreloadStoreProvider.class).create(stores[i][0]);
            Uri uri = Uri.parse("content://" + stores[i][0] + "/rows");
            for (String row : rows.split(";")) {
                String[] f = row.split(",", -1);
                ContentValues values = new ContentValues();
                values.put("md5", f[0]);
                values.put("fileUri", f[1]);
                values.put("state", Integer.parseInt(f[2].trim()));
                app.getContentResolver().insert(uri, values);
            }
            ContentValues support = new ContentValues();
            support.put("support", Integer.parseInt(stores[i][1]));
            app.getContentResolver().update(uri, support, null, null);

            PreDownloadApi client = clients[i];
            String name = client.getClass().getSimpleName();
            System.out.println(name + ".isSupportPreDownload: " + client.isSupportPreDownload());
            System.out.println(name + ".getFileUri(" + md5 + "): " + client.getFileUri(md5, ""));
            client.setDownloadEnabled(true);
            client.notifyPreload(md5, true, "");
            System.out.println(name + ".deleteFiles(" + files + "): "
                    + client.deleteFiles(Arrays.asList(files.split(","))));
            client.deleteTasks(finished);
            try (Cursor left = app.getContentResolver().query(Uri.parse(uri + "?query=list"), null, null, null, null)) {
                System.out.println(name + ".deleteTasks(" + finished + ") done; rows left: " + left.getCount());
            }
        }
    }
}
