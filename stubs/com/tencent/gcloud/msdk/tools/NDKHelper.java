// Stand-in for the host SDK's native library loader: this build has no native library, so it loads nothing.
package com.tencent.gcloud.msdk.tools;

public class NDKHelper {
    public static void loadSO() {
        MSDKLog.d("loadSO: no native library in this build");
    }
}
