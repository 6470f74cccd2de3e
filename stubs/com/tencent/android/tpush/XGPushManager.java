// Stand-in for the push SDK and its service: this install's registration, tags and accounts live in the
// app's SharedPreferences; tag and unregister results reach the app's XGPushBaseReceiver by broadcast;
// local notifications go through Android's NotificationManager.
package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class XGPushManager {
    /** Service codes: access id/key not set, install not registered, account not bound. */
    public static final int CODE_BAD_ACCESS = 10001;
    public static final int CODE_NOT_REGISTERED = 10002;
    public static final int CODE_NO_ACCOUNT = 10003;
    static final String LOCAL_TAG = "xg_local";
    private static int sLocalId;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("xg_service", Context.MODE_PRIVATE);
    }

    private static String token(Context context) {
        return prefs(context).getString("token", null);
    }

    private static Set<String> set(Context context, String key) {
        return new HashSet<>(prefs(context).getStringSet(key, new HashSet<>()));
    }

    /** Registers this install; the token is made once and kept until unregisterPush. */
    public static void registerPush(Context context, XGIOperateCallback callback) {
        Object accessId = XGPushConfig.values.get("accessId");
        Object accessKey = XGPushConfig.values.get("accessKey");
        if (accessId == null || (Long) accessId <= 0 || accessKey == null || "".equals(accessKey)) {
            callback.onFail(null, CODE_BAD_ACCESS, "access id or access key not set");
            return;
        }
        String token = token(context);
        if (token == null) {
            // This stub makes a random token locally, while the push SDK gets its token from its
            // service.
            token = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("token", token).apply();
        }
        // The callback runs on the calling thread before registerPush returns, whereas the push
        // SDK answers only after its service replies.
        callback.onSuccess(token, 0);
    }

    public static void bindAccount(Context context, String account, XGIOperateCallback callback) {
        changeAccount(context, account, true, callback);
    }

    public static void delAccount(Context context, String account, XGIOperateCallback callback) {
        changeAccount(context, account, false, callback);
    }

    private static void changeAccount(Context context, String account, boolean bind, XGIOperateCallback callback) {
        String token = token(context);
        Set<String> accounts = set(context, "accounts");
        if (token == null) {
            callback.onFail(null, CODE_NOT_REGISTERED, "not registered");
        } else if (!bind && !accounts.remove(account)) {
            callback.onFail(null, CODE_NO_ACCOUNT, "account not bound: " + account);
        } else {
            if (bind) accounts.add(account);
            prefs(context).edit().putStringSet("accounts", accounts).apply();
            callback.onSuccess(token, 0);
        }
    }

    public static void setTag(Context context, String tag) {
        changeTag(context, tag, true, XGPushBaseReceiver.TYPE_SET_TAG);
    }

    public static void deleteTag(Context context, String tag) {
        changeTag(context, tag, false, XGPushBaseReceiver.TYPE_DELETE_TAG);
    }

    private static void changeTag(Context context, String tag, boolean add, String type) {
        int code = CODE_NOT_REGISTERED;
        if (token(context) != null) {
            Set<String> tags = set(context, "tags");
            if (add) tags.add(tag); else tags.remove(tag);
            prefs(context).edit().putStringSet("tags", tags).apply();
            code = 0;
        }
        send(context, type, code, tag);
    }

    public static void unregisterPush(Context context) {
        int code = token(context) == null ? CODE_NOT_REGISTERED : 0;
        prefs(context).edit().clear().apply();
        send(context, XGPushBaseReceiver.TYPE_UNREGISTER, code, "");
    }

    private static void send(Context context, String type, int code, String name) {
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION).setPackage(context.getPackageName())
                .putExtra("type", type).putExtra("code", code).putExtra("name", name));
    }

    /** Posts the message now as a notification; returns its id. */
    public static long addLocalNotification(Context context, XGLocalMessage message) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(LOCAL_TAG, "Local", NotificationManager.IMPORTANCE_DEFAULT));
        // The message's date, hour and min go into the extras but never schedule anything, unlike
        // the push SDK, which shows a local notification at that time.
        Notification n = new Notification.Builder(context, LOCAL_TAG)
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(message.extras.getString("title"))
                .setContentText(message.extras.getString("content"))
                .addExtras(message.extras)
                .build();
        int id = ++sLocalId;
        nm.notify(LOCAL_TAG, id, n);
        return id;
    }

    /** Cancels the local notifications only; pushed ones stay. */
    public static void clearLocalNotifications(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (LOCAL_TAG.equals(sbn.getTag())) {
                nm.cancel(LOCAL_TAG, sbn.getId());
            }
        }
    }
}
