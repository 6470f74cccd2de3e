// Stand-in for the push SDK's app-side receiver: the push service (XGPushManager here) sends one action,
// whose "type" extra picks the callback the broadcast is handed to.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.tencent.android.tpush.action.PUSH_RESULT";
    public static final String TYPE_SET_TAG = "setTag";
    public static final String TYPE_DELETE_TAG = "deleteTag";
    public static final String TYPE_UNREGISTER = "unregister";
    public static final String TYPE_SHOWED = "showed";
    public static final String TYPE_CLICKED = "clicked";
    public static final String TYPE_TEXT = "text";

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = String.valueOf(intent.getStringExtra("type"));
        int code = intent.getIntExtra("code", 0);
        String name = intent.getStringExtra("name");
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String custom = intent.getStringExtra("customContent");
        // Only these six types are dispatched, so this stub never calls onRegisterResult or the
        // account, attribute and query-tags callbacks, whereas the push SDK calls onRegisterResult
        // after a registration.
        switch (type) {
            case TYPE_SET_TAG: onSetTagResult(context, code, name); break;
            case TYPE_DELETE_TAG: onDeleteTagResult(context, code, name); break;
            case TYPE_UNREGISTER: onUnregisterResult(context, code); break;
            case TYPE_SHOWED: onNotificationShowedResult(context, new XGPushShowedResult(title, content, custom)); break;
            case TYPE_CLICKED: onNotificationClickedResult(context, new XGPushClickedResult(title, content, custom)); break;
            case TYPE_TEXT: onTextMessage(context, new XGPushTextMessage(title, content, custom)); break;
            default: break;
        }
    }

    public abstract void onDeleteAccountResult(Context context, int errorCode, String account);

    public abstract void onDeleteAttributeResult(Context context, int errorCode, String attribute);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tag);

    public abstract void onNotificationClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotificationShowedResult(Context context, XGPushShowedResult result);

    public abstract void onQueryTagsResult(Context context, int errorCode, String data, String operateName);

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onSetAccountResult(Context context, int errorCode, String account);

    public abstract void onSetAttributeResult(Context context, int errorCode, String attribute);

    public abstract void onSetTagResult(Context context, int errorCode, String tag);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onUnregisterResult(Context context, int errorCode);
}
