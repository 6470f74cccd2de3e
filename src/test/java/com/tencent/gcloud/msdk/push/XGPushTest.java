/*
 * Tests the push adapter through the answers it sends. setUp clears the static config maps,
 * supplies an access id and key, sets a live activity, and routes every answer into the answers
 * list. Each answer carries a channel (501 for the adapter's own calls, 502 for receiver events),
 * a method id, a sequence id and a return code, which last() checks on the newest entry. Some
 * calls answer at once and others only after a broadcast reaches the receiver, so those tests idle
 * the main looper before checking.
 */
package com.tencent.gcloud.msdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.push.MSDKLocalNotification;
import com.tencent.gcloud.msdk.api.push.MSDKPushRet;
import com.tencent.gcloud.msdk.tools.IT;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XGPushTest {
    /**
     * One captured answer: the channel, the result object and the sequence id it came with.
     */
    record Ans(int channel, MSDKRet ret, String seqId) {}

    private final List<Ans> answers = new ArrayList<>();
    private Context app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        IT.config.clear();
        IT.debugConfig.clear();
        // Cleared so that values handed over by an earlier test's constructor cannot satisfy this
        // test's assertions.
        XGPushConfig.values.clear();
        IT.config.put("XG_ACCESS_ID_ANDROID", "1500000001");
        IT.config.put("XG_ACCESS_KEY_ANDROID", "AKEY");
        // Answers are kept in arrival order; tests read the newest one or pick answers by
        // position.
        IT.retListener = (channel, ret, seqId) -> answers.add(new Ans(channel, ret, seqId));
        // A live activity is needed, because without one every remote call answers with code 17,
        // as withoutActivityEveryMethodAnswers17 shows.
        MSDKPlatform.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        MSDKPlatform.setActivity(null);
        IT.retListener = null;
    }

    /**
     * Asserts on the newest answer only and returns it for further checks; a null seqId skips that
     * check, which receiver events need because their sequence id is not known to the test.
     */
    private Ans last(int channel, int methodId, String seqId, int retCode) {
        Ans a = answers.get(answers.size() - 1);
        assertEquals(channel, a.channel);
        assertEquals(methodId, a.ret.methodNameID);
        if (seqId != null) assertEquals(seqId, a.seqId);
        assertEquals(retCode, a.ret.retCode);
        return a;
    }

    /**
     * getString throws when the key is missing, so a missing field fails the test.
     */
    private static String json(MSDKRet ret, String key) throws Exception {
        return new JSONObject(ret.extraJson).getString(key);
    }

    private void deliver(String type, String title, String content, String custom) {
        // setPackage limits the broadcast to this app's own receiver, and idling the main looper
        // delivers it before deliver returns.
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION).setPackage(app.getPackageName())
                .putExtra("type", type).putExtra("title", title).putExtra("content", content)
                .putExtra("customContent", custom));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void registerBindsAccountAndAnswersToken() throws Exception {
        XGPush push = new XGPush();
        push.registerPush("player1", "s1");
        // Registering answers exactly once, with method 511, code 0 and a non-empty token.
        assertEquals(1, answers.size());
        assertFalse(json(last(501, 511, "s1", 0).ret, "xgTpnsToken").isEmpty());
        // The account was bound on registration, so the service can remove it.
        push.deleteAccount("player1", "s2");
        last(501, 521, "s2", 0);
    }

    @Test
    public void setAndDeleteAccountAnswerThroughCallback() throws Exception {
        XGPush push = new XGPush();
        // An empty account registers without binding one.
        push.registerPush("", "s1");
        String token = json(last(501, 511, "s1", 0).ret, "xgTpnsToken");
        push.setAccount("a", "s2");
        // Binding answers with method 520 and hands back the same token that registration
        // returned.
        assertEquals(token, json(last(501, 520, "s2", 0).ret, "xgTpnsToken"));
        push.deleteAccount("a", "s3");
        last(501, 521, "s3", 0);
        push.deleteAccount("a", "s4");
        // Deleting an account that was already removed fails with code 9999 and CODE_NO_ACCOUNT in
        // thirdCode.
        assertEquals(XGPushManager.CODE_NO_ACCOUNT, last(501, 521, "s4", 9999).ret.thirdCode);
    }

    @Test
    public void tagsAndUnregisterAnswerThroughReceiver() {
        XGPush push = new XGPush();
        push.registerPush("", "s1");
        push.setTag("vip", "s2");
        // Tag and unregister answers come through the receiver, so the looper has to run before
        // last() can see them.
        ShadowLooper.idleMainLooper();
        last(501, 513, "s2", 0);
        push.deleteTag("vip", "s3");
        ShadowLooper.idleMainLooper();
        last(501, 514, "s3", 0);
        push.unregisterPush("s4");
        ShadowLooper.idleMainLooper();
        last(501, 512, "s4", 0);
        push.setTag("vip", "s5");
        ShadowLooper.idleMainLooper();
        // After unregistering, setting a tag fails with code 9999 and CODE_NOT_REGISTERED in
        // thirdCode.
        assertEquals(XGPushManager.CODE_NOT_REGISTERED, last(501, 513, "s5", 9999).ret.thirdCode);
    }

    @Test
    public void localNotificationsArePostedAndCleared() {
        XGPush push = new XGPush();
        MSDKLocalNotification n = new MSDKLocalNotification();
        n.title = "Energy full";
        n.content = "Come back";
        // The adapter rewrites actionType in place, and the assertion below expects 1 afterwards.
        n.actionType = -1;
        push.addLocalNotification(n, "s1");
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Energy full", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, n.actionType);
        push.clearLocalNotifications("s2");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // Neither local-notification call sends an answer.
        assertEquals(0, answers.size());
    }

    @Test
    public void receiverEventsGoOutOnChannel502() throws Exception {
        // One notification is posted first, so the click case can show the tray being emptied.
        new XGPush().addLocalNotification(new MSDKLocalNotification(), "s0");
        deliver(XGPushBaseReceiver.TYPE_SHOWED, "T", "shown body", "{}");
        MSDKPushRet shown = (MSDKPushRet) last(502, 518, null, 0).ret;
        // For a shown event the content goes into notification and the title into the extra JSON.
        assertEquals("shown body", shown.notification);
        assertEquals("T", json(shown, "title"));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        deliver(XGPushBaseReceiver.TYPE_CLICKED, "T", "body", "{\"k\":1}");
        // For a click, notification holds the custom content, and the posted notification is
        // cleared from the tray.
        assertEquals("{\"k\":1}", ((MSDKPushRet) last(502, 519, null, 0).ret).notification);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        deliver(XGPushBaseReceiver.TYPE_TEXT, null, "text body", "{\"m\":2}");
        Ans text = last(502, 517, null, 0);
        assertEquals("text body", json(text.ret, "content"));
        // Index 1 is the click answer, since addLocalNotification sent none; the click and the
        // text event do not share a sequence id.
        assertFalse(answers.get(1).seqId.equals(text.seqId));
    }

    @Test
    public void clickKeepsTrayWhenConfigured() {
        // With this key set to "true", a click leaves the posted notification in the tray.
        IT.config.put("XG_KEEP_NOTIFICATIONS_IN_CENTER_ANDROID", "true");
        new XGPush().addLocalNotification(new MSDKLocalNotification(), "s0");
        deliver(XGPushBaseReceiver.TYPE_CLICKED, "T", "body", "{}");
        last(502, 519, null, 0);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void constructorHandsConfigAndMetaDataToPushConfig() {
        IT.debugConfig.put("XG", "true");
        IT.config.put("XG_FCM_ENABLE", "false");
        IT.config.put("XG_OPPO_ENABLE", "false");
        IT.config.put("XG_OPPO_APP_ID", "o1");
        IT.config.put("XG_OPPO_APP_KEY", "ok");
        new XGPush();
        // With XG_OPPO_ENABLE false and no vendor meta-data, otherPush stays off and oppoAppId is
        // not handed on, even though XG_OPPO_APP_ID is set.
        assertEquals(false, XGPushConfig.values.get("otherPush"));
        assertFalse(XGPushConfig.values.containsKey("oppoAppId"));
        Bundle meta = new Bundle();
        meta.putString("com.vivo.push.app_id", "v1");
        meta.putString("com.vivo.push.api_key", "vk");
        // The com.vivo.push keys in the manifest meta-data are enough to turn otherPush on at the
        // next construction.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        new XGPush();
        assertEquals(true, XGPushConfig.values.get("debug"));
        assertEquals(false, XGPushConfig.values.get("fcm"));
        assertEquals(true, XGPushConfig.values.get("otherPush"));
        // accessId is handed on as a long parsed from the config string.
        assertEquals(1500000001L, XGPushConfig.values.get("accessId"));
        assertEquals("AKEY", XGPushConfig.values.get("accessKey"));
    }

    @Test
    public void withoutActivityEveryMethodAnswers17() {
        MSDKPlatform.setActivity(null);
        XGPush push = new XGPush();
        push.registerPush("a", "s");
        push.unregisterPush("s");
        push.setTag("t", "s");
        push.deleteTag("t", "s");
        push.setAccount("a", "s");
        push.deleteAccount("a", "s");
        push.addLocalNotification(new MSDKLocalNotification(), "s");
        push.clearLocalNotifications("s");
        // Only the six remote calls answer, in call order and all with code 17; the two
        // local-notification calls answer nothing and post nothing.
        int[] ids = {511, 512, 513, 514, 520, 521};
        assertEquals(ids.length, answers.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], answers.get(i).ret.methodNameID);
            assertEquals(17, answers.get(i).ret.retCode);
        }
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void registerFailureAndTokenFallback() throws Exception {
        new XGPush().registerPush("", "s0"); // this install already holds a token
        // Without the access key, the next registration fails.
        IT.config.remove("XG_ACCESS_KEY_ANDROID");
        XGPush push = new XGPush();
        push.registerPush("a", "s1");
        // The failure answers 9999 with CODE_BAD_ACCESS in thirdCode.
        assertEquals(XGPushManager.CODE_BAD_ACCESS, last(501, 511, "s1", 9999).ret.thirdCode);
        // The failed registration leaves no account to bind: a later bind answers as itself.
        push.setAccount("b", "s2");
        last(501, 520, "s2", 0);
        // A bind answer without data falls back to the token saved at registration; its own data wins.
        XGPush.MSDKIOperatePushCallback bind = push.new MSDKIOperatePushCallback(511, "s2");
        bind.mTpnsToken = "regToken";
        bind.onSuccess("", 0);
        assertEquals("regToken", json(last(501, 511, "s2", 0).ret, "xgTpnsToken"));
        bind.onSuccess("bindToken", 0);
        assertEquals("bindToken", json(last(501, 511, "s2", 0).ret, "xgTpnsToken"));
    }
}
