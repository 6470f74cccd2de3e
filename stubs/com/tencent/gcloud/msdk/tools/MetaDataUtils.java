// Stand-in for the host SDK's manifest meta-data reader.
package com.tencent.gcloud.msdk.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetaDataUtils {
    /** Reads one <meta-data> value of the app's manifest, or def when it is absent. */
    public static String readFromAppLN(Context context, String name, String def) {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = meta != null ? meta.get(name) : null;
            return value != null ? String.valueOf(value) : def;
        } catch (PackageManager.NameNotFoundException e) {
            return def;
        }
    }
}
