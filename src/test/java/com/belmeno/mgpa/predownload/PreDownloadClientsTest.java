/*
 * Tests the two store-backed pre-download clients against PreloadStoreProvider instances
 * registered under each client's content authority. It covers the support flag, file URI lookup by
 * MD5, file and task deletion, and the fallbacks: no provider at all, or a cursor without the
 * state column. Each test builds a fresh provider from ROWS, and AppUtil is set up before each.
 */
package com.belmeno.mgpa.predownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appstore.PreloadStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PreDownloadClientsTest {
    private static final String QQ = "com.tencent.mobileqq.openapi.provider";
    private static final String XIAOMI = "com.xiaomi.gamecenter.preload";

    /** A store whose list answer lacks the state column. */
    public static class NoStateProvider extends PreloadStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"md5", "fileUri"});
            cursor.addRow(new Object[]{"m1", "content://f/a.zip"});
            return cursor;
        }
    }

    @Before
    public void setUp() {
        AppUtil.init(RuntimeEnvironment.getApplication());
    }

    private static PreloadStoreProvider store(String authority, Object[]... rows) {
        // create(authority) registers the provider under that authority, so a client resolving the
        // same authority reaches this instance.
        PreloadStoreProvider provider = Robolectric.buildContentProvider(PreloadStoreProvider.class).create(authority).get();
        for (Object[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("md5", (String) row[0]);
            values.put("fileUri", (String) row[1]);
            // Each row is {md5, fileUri, state}.
            values.put("state", (Integer) row[2]);
            provider.insert(Uri.parse("content://" + authority + "/rows"), values);
        }
        return provider;
    }

    private static void setSupport(PreloadStoreProvider provider, int support) {
        ContentValues values = new ContentValues();
        values.put("support", support);
        // The support value is changed through update on Uri.EMPTY.
        provider.update(Uri.EMPTY, values, null, null);
    }

    private static int count(PreloadStoreProvider provider) {
        // Counts every row through the list query.
        try (Cursor cursor = provider.query(Uri.parse("content://x/list?query=list"), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static final Object[][] ROWS = {
            {"m1", "", 2}, {"m1", "content://f/pending.zip", 1}, {"m2", "content://f/other.zip", 2},
            {"m1", "content://f/a.zip", 2}, {"m1", "content://f/b.zip", 2}};

    @Test
    public void qqClientAnswersSupportUriAndDeletesFiles() {
        PreloadStoreProvider provider = store(QQ, ROWS);
        QqPreDownloadClient client = new QqPreDownloadClient();
        // A fresh provider reports support to this client; setting support to 0 turns it off.
        assertTrue(client.isSupportPreDownload());
        setSupport(provider, 0);
        assertFalse(client.isSupportPreDownload());

        assertEquals("content://f/a.zip", client.getFileUri("m1", ""));
        // An MD5 with no row gives "none".
        assertEquals("none", client.getFileUri("m3", ""));

        // A bare file name and a full URI both match, so two of the five rows go and three remain.
        assertTrue(client.deleteFiles(Arrays.asList("a.zip", "content://f/b.zip")));
        assertEquals(3, count(provider));
    }

    @Test
    public void xiaomiClientAnswersSupportUriAndDeletesTasks() {
        PreloadStoreProvider provider = store(XIAOMI, ROWS);
        XiaomiPreDownloadClient client = new XiaomiPreDownloadClient();
        setSupport(provider, 0);
        // This client reads support 0 as supported and 2 as not supported.
        assertTrue(client.isSupportPreDownload());
        setSupport(provider, 2);
        assertFalse(client.isSupportPreDownload());

        assertEquals("content://f/a.zip", client.getFileUri("m1", ""));
        assertEquals("none", client.getFileUri("m3", ""));
        // This client's deleteFiles returns false and removes no rows.
        assertFalse(client.deleteFiles(Arrays.asList("a.zip")));
        assertEquals(5, count(provider));

        // deleteTasks(true) leaves one of the five rows; deleteTasks(false) then removes the last
        // one.
        client.deleteTasks(true);
        assertEquals(1, count(provider));
        client.deleteTasks(false);
        assertEquals(0, count(provider));
    }

    @Test
    public void xiaomiMarkerFileKeepsTasks() throws Exception {
        PreloadStoreProvider provider = store(XIAOMI, ROWS);
        // A "noDeletePD.tmp" file in the pre-download directory makes deleteTasks(true) keep all
        // five rows.
        File dir = new File(SdkUtil.getPreDownloadDir());
        assertTrue(dir.mkdirs());
        assertTrue(new File(dir, "noDeletePD.tmp").createNewFile());
        new XiaomiPreDownloadClient().deleteTasks(true);
        assertEquals(5, count(provider));
    }

    @Test
    public void noProviderAnswersNoneAndFalse() {
        QqPreDownloadClient qq = new QqPreDownloadClient();
        XiaomiPreDownloadClient xiaomi = new XiaomiPreDownloadClient();
        // With no provider registered, support is false, the lookup gives "none", and deletion
        // gives false.
        assertFalse(qq.isSupportPreDownload());
        assertFalse(xiaomi.isSupportPreDownload());
        assertEquals("none", qq.getFileUri("m1", ""));
        assertEquals("none", xiaomi.getFileUri("m1", ""));
        assertFalse(qq.deleteFiles(Arrays.asList("a.zip")));
    }

    @Test
    public void cursorMissingAColumnAnswersNone() {
        // Both authorities answer with NoStateProvider, so each client's lookup must fall back to
        // "none".
        Robolectric.buildContentProvider(NoStateProvider.class).create(QQ);
        Robolectric.buildContentProvider(NoStateProvider.class).create(XIAOMI);
        assertEquals("none", new QqPreDownloadClient().getFileUri("m1", ""));
        assertEquals("none", new XiaomiPreDownloadClient().getFileUri("m1", ""));
    }
}
