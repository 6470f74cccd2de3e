package com.tencent.gcloud.msdk.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.push.MSDKLocalNotification;
import com.tencent.gcloud.msdk.api.push.MSDKPushRet;
import com.tencent.gcloud.msdk.tools.IT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Plays the host: mvn -q test -Dtest=XGPushExample [-Dxg.accessId=..] [-Dxg.accessKey=..] [-Dxg.account=..] [-Dxg.tag=..] [-Dxg.keep=true] */
@RunWith(RobolectricTestRunner.class)
public class XGPushExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.setActivity(activity);
        IT.config.put("XG_ACCESS_ID_ANDROID", System.getProperty("xg.accessId", "1500000001"));
        IT.config.put("XG_ACCESS_KEY_ANDROID", System.getProperty("xg.accessKey", "EXAMPLEKEY"));
        IT.config.put("XG_KEEP_NOTIFICATIONS_IN_CENTER_ANDROID", System.getProperty("xg.keep", "false"));
        IT.retListener = (channel, ret, seqId) -> System.out.println(channel + " [" + seqId + "] method="
                + ret.methodNameID + " ret=" + ret.retCode + " third=" + ret.thirdCode + " " + ret.thirdMsg
                + (ret instanceof MSDKPushRet ? " notification=" + ((MSDKPushRet) ret).notification : "")
                + " extra=" + ret.extraJson);
        String account = System.getProperty("xg.account", "player1");
        String tag = System.getProperty("xg.tag", "vip");

        XGPush push = new XGPush();
        push.registerPush(account, "seq-register");
        push.setAccount(account + "-alt", "seq-setAccount");
        push.deleteAccount(account + "-alt", "seq-deleteAccount");
        push.setTag(tag, "seq-setTag");
        ShadowLooper.idleMainLooper();
        push.deleteTag(tag, "seq-deleteTag");
        ShadowLooper.idleMainLooper();

        MSDKLocalNotification local = new MSDKLocalNotification();
        local.title = "Energy full";
        local.content = "Your energy is full, come back!";
        push.addLocalNotification(local, "seq-addLocal");
        printTray(activity, "after addLocalNotification");

        // The push service shows, then the user clicks, then a text message arrives.
        deliver(activity, XGPushBaseReceiver.TYPE_SHOWED, "Event", "Double rewards today", "{\"event\":1}");
        deliver(activity, XGPushBaseReceiver.TYPE_CLICKED, "Event", "Double rewards today", "{\"event\":1}");
        printTray(activity, "after click");
        deliver(activity, XGPushBaseReceiver.TYPE_TEXT, null, "silent text", "{\"gift\":7}");

        push.addLocalNotification(local, "seq-addLocal2");
        printTray(activity, "after second addLocalNotification");
        push.clearLocalNotifications("seq-clearLocal");
        printTray(activity, "after clearLocalNotifications");
        push.unregisterPush("seq-unregister");
        ShadowLooper.idleMainLooper();
    }

    private static void deliver(Context context, String type, String title, String content, String custom) {
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION).setPackage(context.getPackageName())
                .putExtra("type", type).putExtra("title", title).putExtra("content", content)
                .putExtra("customContent", custom));
        ShadowLooper.idleMainLooper();
    }

    private static void printTray(Context context, String when) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        System.out.println("tray " + when + ": " + shadowOf(nm).getAllNotifications().size());
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("  " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
