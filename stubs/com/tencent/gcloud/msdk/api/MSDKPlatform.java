// Stand-in for the host SDK's platform entry: it only holds the activity the host was started with.
package com.tencent.gcloud.msdk.api;

import android.app.Activity;

public class MSDKPlatform {
    private static Activity sActivity;

    public static Activity getActivity() {
        return sActivity;
    }

    /** Set by the host once it is initialised (null again means not initialised). */
    public static void setActivity(Activity activity) {
        sActivity = activity;
    }
}
