/*
 * Uses a game-source content provider to check pre-download support, to find a downloaded file's
 * URI by md5, and to delete pre-download tasks. Each method works on Android N and above only, and
 * each gets its own unstable client from acquireClient. isSupportPreDownload and getFileUri close
 * their cursor and client in finally, print any exception and return false or "none". deleteTasks
 * first checks for a marker file, then deletes either the finished or the unfinished tasks.
 * deleteFiles always returns false.
 */
package com.belmeno.mgpa.predownload;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;

import java.io.File;
import java.util.List;

public class XiaomiPreDownloadClient implements PreDownloadApi {
    @Override
    public boolean isSupportPreDownload() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return false;

        ContentProviderClient client = null;
        Cursor cursor = null;
        try {
            client = acquireClient();
            if (client == null) {
                return false;
            }
            Uri uri = Uri.parse("content://com.xiaomi.gamecenter.preload/game_source?query=support");
            cursor = client.query(uri, null, null, null, null);
            // Here any first-column value except 2 counts as support: 0 or 1 gives true, 2 gives
            // false, and an empty cursor gives false.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) != 2;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloserUtil.close(cursor);
            CloserUtil.close(client);
        }
        return false;
    }

    @Override
    public void setDownloadEnabled(boolean state) {

    }

    @Override
    public String getFileUri(String md5, String zipMd5) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return "none";

        // Stays "none" unless a matching row is found; the early returns and the exception path
        // all hand back this value.
        String uri = "none";
        ContentProviderClient client = null;
        Cursor cursor = null;
        try {
            client = acquireClient();
            if (null == client) {
                return uri;
            }
            // Gives game_source?query=list&md5=<md5>, with the md5 URL-encoded.
            Uri.Builder builder = Uri.parse("content://com.xiaomi.gamecenter.preload/game_source?query=list").buildUpon();
            builder.appendQueryParameter("md5", md5);

            Uri newUri = builder.build();
            cursor = client.query(newUri, null, null, null, null);
            if (null == cursor)
                return uri;


            int indexOfMd5 = cursor.getColumnIndex("md5");
            int indexOfUri = cursor.getColumnIndex("fileUri");
            int indexOfState = cursor.getColumnIndex("state");
            // A column that is missing makes getColumnIndex return -1, so the rows can't be read
            // and the sentinel is returned.
            if (indexOfMd5 < 0 || indexOfUri < 0 || indexOfState < 0) {
                return uri;
            }

            // The cursor starts before the first row, so moveToNext visits every row, beginning
            // with the first.
            while (cursor.moveToNext()) {
                String md5FromXiaomiProvider = cursor.getString(indexOfMd5);
                String uriFromXiaomiProvider = cursor.getString(indexOfUri);
                int state = cursor.getInt(indexOfState);
                // The loop stops at the first row that matches the md5, has state 2 and has a
                // non-empty fileUri; e.g. rows (abc,2,"") then (abc,2,uC) give uC.
                if (md5.equals(md5FromXiaomiProvider) && state == 2 && !TextUtils.isEmpty(uriFromXiaomiProvider)) {
                    uri = uriFromXiaomiProvider;
                    break;
                }
            }
            return uri;
        } catch (Exception e) {
            e.printStackTrace();
            return uri;
        } finally {
            CloserUtil.close(cursor);
            CloserUtil.close(client);
        }
    }

    @Override
    public boolean deleteFiles(List<String> files) {
        return false;
    }


    @Override
    public void notifyPreload(String s, boolean b, String s1) {

    }

    /**
     * Returns null below N or when no provider answers the authority; an unstable client keeps a
     * provider crash from killing this process.
     */
    private ContentProviderClient acquireClient() {
        Uri uri = Uri.parse("content://com.xiaomi.gamecenter.preload/");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return AppUtil.getAppContext().getContentResolver().acquireUnstableContentProviderClient(uri);
        return null;
    }

    @Override
    public void deleteTasks(boolean isFinish){
        // Below N the method does nothing, matching acquireClient, which has no client there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return;
        ContentProviderClient client = null;

        try {
            // a marker file in the pre-download directory keeps the tasks from being deleted
            File marker = new File(SdkUtil.getPreDownloadDir() + File.separator + "noDeletePD.tmp");
            // The check runs before a client is acquired, so skipping leaves nothing to close.
            if(FileUtil.isFileExsits(marker))
                return;

            client = acquireClient();
            // One call deletes only one group: deleteTasks(true) sends finished=true, and
            // deleteTasks(false) sends finished=false.
            String preloadUri = isFinish ? "content://com.xiaomi.gamecenter.preload/game_source?finished=true" :
                    "content://com.xiaomi.gamecenter.preload/game_source?finished=false";
            Uri uri = Uri.parse(preloadUri);
            // The number of rows deleted is not checked.
            client.delete(uri, null, null);
            CloserUtil.close(client);
        } catch (Exception e) {
            e.printStackTrace();
            // With no finally block, the client is closed separately on the success path and on
            // the exception path.
            CloserUtil.close(client);
        }
    }
}
