/*
 * Talks to an external content provider to check pre-download support, to look up a downloaded
 * file's URI by md5, and to delete files by name. Each of these methods gets a fresh unstable
 * client from acquireClient, and on Android below N it returns false or "none" at once, because
 * acquireClient gives no client there. Each one also closes its cursor and client in a finally
 * block, and it prints any exception and returns the same fallback instead of throwing.
 */
package com.belmeno.mgpa.predownload;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.List;

public class QqPreDownloadClient implements PreDownloadApi {

    @Override
    public boolean isSupportPreDownload() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
        ContentProviderClient client = null;
        Cursor cursor = null;
        try {
            client = acquireClient();
            if (client == null) {
                return false;
            }
            Uri uri = Uri.parse("content://com.tencent.mobileqq.openapi.provider/res_task?query=support");
            cursor = client.query(uri, null, null, null, null);
            Log.d(TAG, "[isSupportPreDownload]: " + cursor);
            // Support needs a non-null cursor with at least one row whose first column is exactly
            // 1; an empty cursor, or a value such as 0, gives false.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing here also runs on the early returns, so no path leaves the cursor or client
            // open.
            CloserUtil.close(cursor);
            CloserUtil.close(client);
        }
        return false;
    }

    @Override
    public void setDownloadEnabled(boolean state) {

    }

    @Override
    public void deleteTasks(boolean isFinish) {

    }

    @Override
    public String getFileUri(String md5, String zipMd5) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return "none";

        // "none" is the not-found sentinel, returned on every path that finds no match.
        String uri = "none";
        ContentProviderClient client = null;
        Cursor cursor = null;
        try {
            client = acquireClient();
            if (null == client) {
                return uri;
            }
            Uri.Builder builder = Uri.parse("content://com.tencent.mobileqq.openapi.provider/res_task?query=list")
                    .buildUpon();
            // The md5 is URL-encoded and appended, e.g. md5 "abc" gives
            // res_task?query=list&md5=abc.
            builder.appendQueryParameter("md5", md5);

            Uri newUri = builder.build();
            cursor = client.query(newUri, null, null, null, null);
            if (null == cursor) return uri;

            int indexOfMd5 = cursor.getColumnIndex("md5");
            int indexOfUri = cursor.getColumnIndex("fileUri");
            int indexOfState = cursor.getColumnIndex("state");
            // getColumnIndex returns -1 for a missing column; without all three columns the rows
            // can't be read, so the sentinel is returned.
            if (indexOfMd5 < 0 || indexOfUri < 0 || indexOfState < 0) {
                return uri;
            }

            while (cursor.moveToNext()) {
                String md5FromQQProvider = cursor.getString(indexOfMd5);
                String uriFromQQProvider = cursor.getString(indexOfUri);
                int state = cursor.getInt(indexOfState);
                // Rows are checked again against the requested md5 instead of relying on the query
                // filter; the first row with that md5, state 2 and a non-empty fileUri wins. E.g.
                // rows (abc,1,uA),(abc,2,uB) give uB.
                if (md5.equals(md5FromQQProvider) && state == 2 && !TextUtils.isEmpty(uriFromQQProvider)) {
                    uri = uriFromQQProvider;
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
    public void notifyPreload(String s, boolean b, String s1) {

    }

    @Override
    public boolean deleteFiles(List<String> files) {
        LogUtil.d(TAG, "deleteFileInAppStore  files = " + files);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return false;
        ContentProviderClient client = null;
        try {
            client = acquireClient();
            if (null == client) return false;
            Uri.Builder builder = Uri.parse("content://com.tencent.mobileqq.openapi.provider/res_task")
                    .buildUpon();
            for (String file : files) {
                // Each name becomes a repeated "file" parameter, e.g. [a,b] gives
                // res_task?file=a&file=b; an empty list sends the bare res_task URI.
                builder.appendQueryParameter("file", file);
            }
            Uri uri = builder.build();
            client.delete(uri, null, null);
            // The deleted-row count is ignored, so true only means the delete call didn't throw.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            CloserUtil.close(client);
        }
    }

    /**
     * An unstable client is used so that a crash in the provider process doesn't take this process
     * down with it; the result is null when no provider answers the authority or the SDK is below
     * N.
     */
    private ContentProviderClient acquireClient() {
        Uri uri = Uri.parse("content://com.tencent.mobileqq.openapi.provider/");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return AppUtil.getAppContext().getContentResolver().acquireUnstableContentProviderClient(uri);
        return null;
    }
}
