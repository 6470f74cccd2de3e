package com.tencent.gcloud.msdk.push;

import android.app.NotificationManager;
import android.content.Context;

public class XGPushUtils {
    /** Clears every notification this app has in the tray. */
    public static void cancelAllNotifaction(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancelAll();
        }
    }
}
