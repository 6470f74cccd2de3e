// Stand-in for the two app stores' pre-download content providers (see the class comment).
package appstore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stands in for the app stores' pre-download content providers (the QQ open-API provider and the
 * Xiaomi game-center preload provider); register one instance under each store's authority.
 * Rows (md5, fileUri, state; state 2 = finished) come from insert. query answers ?query=support
 * with the support value (set by update with a "support" value) and ?query=list with the rows of
 * the md5 parameter; delete removes the rows named by repeated file parameters (uri or file name)
 * or by finished=true|false.
 */
public class PreloadStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {"md5", "fileUri", "state"};
    private final List<ContentValues> rows = new ArrayList<>();
    private int support = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("support".equals(uri.getQueryParameter("query"))) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"support"});
            cursor.addRow(new Object[]{support});
            return cursor;
        }
        String md5 = uri.getQueryParameter("md5");
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (ContentValues row : rows) {
            if (md5 == null || md5.equals(row.getAsString("md5"))) {
                cursor.addRow(new Object[]{row.get("md5"), row.get("fileUri"), row.get("state")});
            }
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return uri.buildUpon().appendPath(String.valueOf(rows.size())).build();
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!values.containsKey("support")) {
            return 0;
        }
        support = values.getAsInteger("support");
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> files = uri.getQueryParameters("file");
        String finished = uri.getQueryParameter("finished");
        int count = 0;
        for (Iterator<ContentValues> it = rows.iterator(); it.hasNext(); ) {
            ContentValues row = it.next();
            String fileUri = row.getAsString("fileUri");
            boolean done = Integer.valueOf(2).equals(row.getAsInteger("state"));
            if ((fileUri != null && (files.contains(fileUri) || files.contains(Uri.parse(fileUri).getLastPathSegment())))
                    || (finished != null && Boolean.parseBoolean(finished) == done)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
