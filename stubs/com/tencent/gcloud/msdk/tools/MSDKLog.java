// Stand-in for the host SDK's logger: writes to android.util.Log.
package com.tencent.gcloud.msdk.tools;

import android.util.Log;

public class MSDKLog {
    private static final String TAG = "MSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
