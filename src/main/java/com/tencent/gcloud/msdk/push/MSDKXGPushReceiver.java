/*
 * Forwards push-service results from the XG push library to the SDK's plugin callback channel.
 * There are two kinds of result. For set-tag, delete-tag and unregister results, the receiver
 * looks up the caller's sequence id that XGPush stored in its static mSeqIDSparseArray. It then
 * reports through handleBaseRet with code 501. Shown, clicked and text-message events have no
 * pending request, so handleNotificationRet reports them with code 502 under a freshly created
 * sequence id. The remaining callbacks only log, because their results reach the caller through
 * the operate callbacks that XGPush passes in.
 */
package com.tencent.gcloud.msdk.push;

import android.content.Context;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.push.MSDKPushRet;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.gcloud.msdk.tools.NDKHelper;

import org.json.JSONObject;

public class MSDKXGPushReceiver extends XGPushBaseReceiver {
    static {
        NDKHelper.loadSO();
    }

    /**
     * Looks up the sequence id stored under methodId by the matching XGPush call, wraps the
     * library's code in an MSDKRet and reports it with code 501. Entries are never removed here,
     * so a later result for the same method id reuses whichever sequence id was stored last.
     */
    private void handleBaseRet(int code, String name, String tipInfo, int methodId) {
        String sequenceId = XGPush.mSeqIDSparseArray.get(methodId);
        if (sequenceId != null) {
            MSDKRet msdkRet;
            // Only code 0 keeps 0 as the first MSDKRet argument. For example, errorCode -1 becomes
            // MSDKRet(9999, -1, name), with the library code kept as the second argument.
            if (code == 0) {
                msdkRet = new MSDKRet(0, code, name);
            } else {
                msdkRet = new MSDKRet(9999, code, name);
            }
            // Every caller in this class passes an empty string, so extraJson stays unset on these
            // results.
            if (!IT.isEmpty(tipInfo)) {
                msdkRet.extraJson = tipInfo;
            }

            MSDKLog.d(" [ " + sequenceId + " ] callback to user");
            msdkRet.methodNameID = methodId;
            IT.onPluginRetCallback(501, msdkRet, sequenceId);
        } else {
            MSDKLog.e("cant find seqID for methodID : " + methodId);
        }
    }

    /**
     * Builds a success MSDKPushRet with type -1, carrying content as the notification text and the
     * JSON in extra as extraJson when it is non-empty.
     */
    private void handleNotificationRet(String content, String extra, int methodNameID) {
        MSDKLog.d("handleNotificationRet content : " + content + ", extra : " + extra);
        MSDKPushRet msRet = new MSDKPushRet(0);
        msRet.methodNameID = methodNameID;
        msRet.notification = content;
        msRet.type = -1;
        if (!IT.isEmpty(extra)) {
            msRet.extraJson = extra;
        }

        // Notifications are not answers to a caller's request, so a new sequence id is generated
        // and the result goes out under code 502 rather than 501.
        String seqId = IT.createSequenceId();
        IT.onPluginRetCallback(502, msRet, seqId);
    }

    @Override
    public void onDeleteAccountResult(Context context, int errorCode, String account) {
        MSDKLog.d("onDeleteAccountResult errorCode : " + errorCode + ", account: " + account);
    }

    @Override
    public void onDeleteAttributeResult(Context context, int errorCode, String attribute) {
        MSDKLog.d("onDeleteAttributeResult errorCode : " + errorCode + ", attribute: " + attribute);
    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        MSDKLog.d("onDeleteTagResult errorCode : " + errorCode + ", tagName : " + tagName);
        handleBaseRet(errorCode, tagName, "", 514);
    }

    @Override
    public void onNotificationClickedResult(final Context context, XGPushClickedResult xgClickedResult) {
        // A null result yields empty content and leaves extra as "", so the reported MSDKPushRet
        // carries no extraJson.
        String content = xgClickedResult != null ? xgClickedResult.getCustomContent() : "";
        MSDKLog.d("xgPushClickedResult : " + ((xgClickedResult != null) ? xgClickedResult.toString() : "NULL"));

        String extra = "";
        try {
            JSONObject jsonExtra = new JSONObject();
            if (xgClickedResult != null) {
                jsonExtra.put("content", xgClickedResult.getContent());
                jsonExtra.put("customContent", xgClickedResult.getCustomContent());
                extra = jsonExtra.toString();
            }
        } catch (Exception exception) {
            MSDKLog.d("json exception, message : " + exception.getMessage());
        }

        // The click is reported before any notifications are cancelled.
        handleNotificationRet(content, extra, 519);

        // The config value defaults to false, so unless it is set to true, every notification from
        // this app is cleared from the tray after each click.
        if (!IT.getConfig("XG_KEEP_NOTIFICATIONS_IN_CENTER_ANDROID", false)) {
            XGPushUtils.cancelAllNotifaction(context);
        }
    }

    @Override
    public void onNotificationShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {
        // Unlike the clicked and text-message handlers, this one reports the visible content
        // rather than the custom content, and adds the title to the extra JSON.
        String content = xgPushShowedResult != null ? xgPushShowedResult.getContent() : "";
        MSDKLog.d("xgPushShowedResult : " + ((xgPushShowedResult != null) ? xgPushShowedResult.toString() : "NULL"));

        String extra = "";
        try {
            JSONObject jsonExtra = new JSONObject();
            if (xgPushShowedResult != null) {
                jsonExtra.put("title", xgPushShowedResult.getTitle());
                jsonExtra.put("content", xgPushShowedResult.getContent());
                jsonExtra.put("customContent", xgPushShowedResult.getCustomContent());
                extra = jsonExtra.toString();
            }
        } catch (Exception exception) {
            MSDKLog.d("json exception, message : " + exception.getMessage());
        }

        handleNotificationRet(content, extra, 518);
    }

    @Override
    public void onQueryTagsResult(Context context, int errorCode, String data, String operateName) {
        MSDKLog.d("onQueryTagsResult errorCode : " + errorCode + ", operateName : " + operateName + ", data : " + data);
    }

    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult xgPushRegisterResult) {
        // Registration outcomes go to the MSDKIOperatePushCallback that XGPush.registerPush
        // supplies, so this broadcast is only logged.
        MSDKLog.d("errorCode : " + errorCode + ", registerResult : " + ((xgPushRegisterResult != null) ? xgPushRegisterResult.toJson().toString() : ""));
    }

    @Override
    public void onSetAccountResult(Context context, int errorCode, String account) {
        MSDKLog.d("onSetAccountResult errorCode : " + errorCode + ", account: " + account);
    }

    @Override
    public void onSetAttributeResult(Context context, int errorCode, String attribute) {
        MSDKLog.d("onSetAttributeResult errorCode : " + errorCode + ", attribute: " + attribute);
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        MSDKLog.d("onSetTagResult errorCode : " + errorCode + ", tagName : " + tagName);
        handleBaseRet(errorCode, tagName, "", 513);
    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage xgTextMessage) {
        // Pass-through messages are reported like notifications: the custom content is the main
        // text, and both fields are placed in the extra JSON.
        String content = xgTextMessage != null ? xgTextMessage.getCustomContent() : "";
        MSDKLog.d("xgPushTextMessage : " + ((xgTextMessage != null) ? xgTextMessage.toString() : "NULL"));

        String extra = "";
        try {
            JSONObject jsonExtra = new JSONObject();
            if (xgTextMessage != null) {
                jsonExtra.put("content", xgTextMessage.getContent());
                jsonExtra.put("customContent", xgTextMessage.getCustomContent());
                extra = jsonExtra.toString();
            }
        } catch (Exception exception) {
            MSDKLog.d("json exception, message : " + exception.getMessage());
        }

        handleNotificationRet(content, extra, 517);
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        MSDKLog.d("onUnregisterResult errorCode : " + errorCode);
        // Unregistering carries no tag or account, so the result name is an empty string.
        handleBaseRet(errorCode, "", "", 512);
    }

}
