/*
 * Implements the SDK push interface on top of the XG push library. The constructor reads SDK
 * config and manifest metadata to set the debug, FCM and vendor-channel switches and the access
 * credentials. Each operation first checks mCurContext; if it is null, error code 17 is reported
 * immediately under the operation's method id. Bind, unbind and register results come back through
 * MSDKIOperatePushCallback. Tag and unregister results come back as broadcasts, so those methods
 * store the sequence id in mSeqIDSparseArray for MSDKXGPushReceiver to find. registerPush also
 * keeps the account so that a successful registration is followed by a bind, and the token is
 * reported at the end.
 */
package com.tencent.gcloud.msdk.push;

import android.content.Context;
import android.util.SparseArray;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGLocalMessage;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.push.MSDKLocalNotification;
import com.tencent.gcloud.msdk.core.push.PushInterface;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.gcloud.msdk.tools.MetaDataUtils;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class XGPush implements PushInterface {

    /**
     * Holds one sequence id per method id (512, 513, 514), shared with MSDKXGPushReceiver in the
     * same package. A second call before the broadcast arrives replaces the earlier id.
     */
    static final SparseArray<String> mSeqIDSparseArray = new SparseArray<>();
    /**
     * Passed as the report type to IT.reportLog by registerPush and unregisterPush.
     */
    private final String MSDK_XG_PUSH_REPORT_TYPE = "XGPush";
    private Context mCurContext;
    /**
     * Account to bind once registration succeeds. It is set by registerPush and cleared by either
     * callback path, so a non-empty value means a registration is pending.
     */
    private String mAccount;

    private final String HUAWEI_AGCONNECT_CONFIG_CLASS = "com.huawei.agconnect.config.AGConnectServicesConfig";
    private final String HUAWEI_AGCONNECT_LAZYINPUTSTREAM_CLASS = "com.huawei.agconnect.config.LazyInputStream";

    /**
     * Requires MSDKPlatform to have an activity. Without one, the constructor returns with
     * mCurContext null and no library configuration done, and every later method then takes its
     * null-context branch.
     */
    public XGPush() {
        if (MSDKPlatform.getActivity() == null) {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            return;
        }
        this.mCurContext = MSDKPlatform.getActivity().getApplicationContext();

        /***信鸽配置***/
        boolean tpnsDebug = IT.getDebugConfig("XG", false);
        XGPushConfig.enableDebug(mCurContext, tpnsDebug);
        MSDKLog.d("enableDebug : " + tpnsDebug);

        // Pull-up defaults to off, while FCM below defaults to on unless the config sets it to
        // false.
        boolean pullupEnable = IT.getConfig("XG_PULL_UP_OTHER_APP_ENABLE", false);
        XGPushConfig.enablePullUpOtherApp(mCurContext, pullupEnable);

        // 开启自己FCM的开关, 默认是true
        boolean fcmEnable = IT.getConfig("XG_FCM_ENABLE", true);
        XGPushConfig.enableFcmPush(mCurContext, fcmEnable);
        MSDKLog.d("enableFcmPush : " + fcmEnable);

        /***信鸽配置***/
        boolean otherPushEnable = false;
        // 开启自己HuaWei的开关 默认是true
        boolean huaweiEnable = IT.getConfig("XG_HUAWEI_ENABLE", true);
        // The vendor channel is configured only when its switch is on and the app id meta-data in
        // the manifest is non-empty.
        String huaweiAppId = MetaDataUtils.readFromAppLN(mCurContext, "com.huawei.hms.client.appid", "");
        if (huaweiEnable && !IT.isEmpty(huaweiAppId)) {
            // The config classes are reached by reflection. If they are missing, or the
            // agconnect-services.json asset cannot be opened, the exception is caught and logged
            // and construction continues.
            try {
                Class<?> agConnectConfigClass = Class.forName(HUAWEI_AGCONNECT_CONFIG_CLASS);

                Method fromContextMethod = agConnectConfigClass.getDeclaredMethod("fromContext", Context.class);
                Object hwAgConfig = fromContextMethod.invoke(agConnectConfigClass, mCurContext);

                // Only checks that this class can be loaded; if it cannot, ClassNotFoundException
                // skips the overlay call.
                Class.forName(HUAWEI_AGCONNECT_LAZYINPUTSTREAM_CLASS);

                Method overlayWith = agConnectConfigClass.getMethod("overlayWith", InputStream.class);
                overlayWith.invoke(hwAgConfig, mCurContext.getAssets().open("agconnect-services.json"));

                MSDKLog.d("huawei push app id : " + huaweiAppId + "config: ");
            } catch (Exception e) {
                MSDKLog.e("Huawei class not found, " + e.getMessage());
            }

            if (tpnsDebug) {
                XGPushConfig.setHuaweiDebug(true);
            }
            // Set even when the reflective setup above threw, because the flag depends only on the
            // switch and the meta-data.
            otherPushEnable = true;
        }

        // 开启小米开关，默认为：true
        boolean miEnable = IT.getConfig("XG_XIAOMI_ENABLE", true);
        // Each vendor block below follows one rule. When the switch is true and both id and key
        // are non-empty, the credentials are handed to XGPushConfig and otherPushEnable becomes
        // true; otherwise that channel is left untouched.
        String miAppID = IT.getConfig("XG_XIAOMI_APP_ID", "");
        String miAppKey = IT.getConfig("XG_XIAOMI_APP_KEY", "");
        if (miEnable && !IT.isEmpty(miAppID) && !IT.isEmpty(miAppKey)) {
            XGPushConfig.setMiPushAppId(mCurContext, miAppID);
            XGPushConfig.setMiPushAppKey(mCurContext, miAppKey);

            MSDKLog.d("xiaomi push enabled : " + miAppID);
            otherPushEnable = true;
        }

        // 开启魅族开关，默认为：true
        boolean flymeEnable = IT.getConfig("XG_FLYME_ENABLE", true);
        String flymeAppID = IT.getConfig("XG_FLYME_APP_ID", "");
        String flymeAppKey = IT.getConfig("XG_FLYME_APP_KEY", "");
        if (flymeEnable && !IT.isEmpty(flymeAppID) && !IT.isEmpty(flymeAppKey)) {
            XGPushConfig.setMzPushAppId(mCurContext, flymeAppID);
            XGPushConfig.setMzPushAppKey(mCurContext, flymeAppKey);

            MSDKLog.d("meizu flyme push enabled : " + flymeAppID);
            otherPushEnable = true;
        }
        // 开启Vivo开关，默认为：true
        boolean vivoEnable = IT.getConfig("XG_VIVO_ENABLE", true);
        // Vivo 可以通过 MetaDataUtils 提前在Mainfest 配置
        String vivoAppId = MetaDataUtils.readFromAppLN(mCurContext, "com.vivo.push.app_id", "");
        // This block passes nothing to XGPushConfig. The manifest values only decide whether
        // otherPushEnable becomes true.
        String vivoApiKey = MetaDataUtils.readFromAppLN(mCurContext, "com.vivo.push.api_key", "");
        if (vivoEnable && !IT.isEmpty(vivoAppId) && !IT.isEmpty(vivoApiKey)) {
            MSDKLog.d("Vivo push enabled : " + vivoAppId);
            otherPushEnable = true;
        }
        // 开启OPPO开关，默认是开启状态
        boolean oppoEnable = IT.getConfig("XG_OPPO_ENABLE", true);
        String oppoAppID = IT.getConfig("XG_OPPO_APP_ID", "");
        String oppoAppKey = IT.getConfig("XG_OPPO_APP_KEY", "");
        if (oppoEnable && !IT.isEmpty(oppoAppID) && !IT.isEmpty(oppoAppKey)) {
            // 设置Oppo相应的APPID
            XGPushConfig.setOppoPushAppId(mCurContext, oppoAppID);
            // 设置Oppo相应的APPKEY
            XGPushConfig.setOppoPushAppKey(mCurContext, oppoAppKey);
            MSDKLog.d("Oppo push enabled : " + oppoAppID);
            otherPushEnable = true;
        }

        // 其他厂商的开关，默认取决于上面是否开启了任一厂商
        boolean otherEnable = IT.getConfig("XG_OTHER_ENABLE", otherPushEnable);
        XGPushConfig.enableOtherPush(mCurContext, otherEnable);
        MSDKLog.d("enableOtherPush : " + otherEnable);

        // Missing config gives access id 0 and an empty key, and both are still passed to
        // XGPushConfig.
        long accessId = IT.getConfig("XG_ACCESS_ID_ANDROID", 0L);
        String accessKey = IT.getConfig("XG_ACCESS_KEY_ANDROID", "");
        XGPushConfig.setAccessId(mCurContext, accessId);
        XGPushConfig.setAccessKey(mCurContext, accessKey);
        MSDKLog.d("Access ID : " + accessId + " XG SDK version 1.3.4.3");

        IT.reportPlugin("5.23.003", "XG", "1.3.4.3", null, null);
    }

    @Override
    public void addLocalNotification(MSDKLocalNotification notification, String seqId) {
        MSDKLog.d("[ " + seqId + " ] addLocalNotification with localMessage titlem : " + notification.title);
        // Neither this method nor clearLocalNotifications reports any result to the caller, on
        // success or on failure.
        if (mCurContext == null) {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            return;
        }
        try{
            /***信鸽代码*/
            XGLocalMessage xgLocalMessage = new XGLocalMessage();
            xgLocalMessage.setType(notification.type);
            xgLocalMessage.setTitle(notification.title);
            xgLocalMessage.setContent(notification.content);
            xgLocalMessage.setDate(notification.date);
            xgLocalMessage.setHour(notification.hour);
            xgLocalMessage.setMin(notification.min);
            xgLocalMessage.setRing(notification.ring);
            xgLocalMessage.setRing_raw(notification.ringRaw);
            xgLocalMessage.setLights(notification.lights);
            xgLocalMessage.setVibrate(notification.vibrate);
            xgLocalMessage.setIcon_res(notification.iconRes);
            xgLocalMessage.setPackageDownloadUrl(notification.packageDownloadUrl);
            xgLocalMessage.setBuilderId(notification.builderID);
            xgLocalMessage.setStyle_id(notification.styleID);
            // A negative action type is replaced with 1 in the caller's notification object
            // itself, not only in the message sent to the library.
            if (notification.actionType < 0) {
                notification.actionType = 1;
            }
            xgLocalMessage.setAction_type(notification.actionType);
            xgLocalMessage.setActivity(notification.activity);
            xgLocalMessage.setUrl(notification.url);
            xgLocalMessage.setIntent(notification.intent);
            xgLocalMessage.setPackageName(notification.packageName);

            MSDKLog.d(" [ " + seqId + " ] message : " + xgLocalMessage.toString());

            long localMsgID = XGPushManager.addLocalNotification(mCurContext, xgLocalMessage);
            MSDKLog.d(" [ " + seqId + " ]  local notification ID " + localMsgID);
        }catch (Exception e){
            MSDKLog.d(" [ " + seqId + " ] unknown error occur : " + e.getMessage());
        }
    }

    @Override
    public void clearLocalNotifications(String seqId) {
        MSDKLog.d(" [ " + seqId + " ] clear local notification ");
        if (mCurContext != null) {
            XGPushManager.clearLocalNotifications(mCurContext);
        } else {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
        }
    }

    @Override
    public void deleteAccount(String account, String seqId) {
        MSDKLog.d(" [ " + seqId + " ] deleteAccount with " + account);

        if (mCurContext != null) {
            // The outcome arrives through MSDKIOperatePushCallback, which reports it with method
            // id 521 and this seqId.
            XGPushManager.delAccount(mCurContext, account, new MSDKIOperatePushCallback(521, seqId));
        } else {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            // Error code 17 under the method's own id is the common failure for a missing context;
            // it is reported synchronously with code 501.
            MSDKRet msdkRet = new MSDKRet(521, 17);
            IT.onPluginRetCallback(501, msdkRet, seqId);
        }
    }

    @Override
    public void deleteTag(String tag, String seqId) {
        MSDKLog.d(" [ " + seqId + " ] delete tag with " + tag);

        if (mCurContext != null) {
            // Stored before the library call so that MSDKXGPushReceiver.onDeleteTagResult can find
            // it under 514 however soon the broadcast arrives.
            mSeqIDSparseArray.put(514, seqId);
            XGPushManager.deleteTag(mCurContext, tag);
        }
        else {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            MSDKRet msdkRet = new MSDKRet(514, 17);
            IT.onPluginRetCallback(501, msdkRet, seqId);
        }
    }

    @Override
    public void registerPush(String account, String seqId) {
        MSDKLog.d(" [ " + seqId + " ] register with " + account);

        if (mCurContext != null) {
            // Must be set before registerPush, because the callback's onSuccess reads it to decide
            // whether to bind. An empty account skips the bind step.
            mAccount = account;
            XGPushManager.registerPush(mCurContext, new MSDKIOperatePushCallback(511, seqId));

            IT.reportLog(MSDK_XG_PUSH_REPORT_TYPE, seqId, "{\"method\":\"registerPush\"}");
        } else {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            MSDKRet msdkRet = new MSDKRet(511, 17);
            IT.onPluginRetCallback(501, msdkRet, seqId);
        }
    }

    @Override
    public void setAccount(String account, String seqId) {
        MSDKLog.d(" [ " + seqId + " ] setAccount with " + account);

        if (mCurContext != null) {
            XGPushManager.bindAccount(mCurContext, account, new MSDKIOperatePushCallback(520, seqId));
        } else {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            MSDKRet msdkRet = new MSDKRet(520, 17);
            IT.onPluginRetCallback(501, msdkRet, seqId);
        }
    }

    @Override
    public void setTag(String tag, String seqId) {
        MSDKLog.d(" [ " + seqId + " ] setTag with " + tag);
        if (mCurContext != null) {
            // Same pattern as deleteTag: onSetTagResult in the receiver reads this entry under
            // 513.
            mSeqIDSparseArray.put(513, seqId);
            XGPushManager.setTag(mCurContext, tag);
        } else {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            MSDKRet msdkRet = new MSDKRet(513, 17);
            IT.onPluginRetCallback(501, msdkRet, seqId);
        }
    }

    @Override
    public void unregisterPush(String seqId) {
        MSDKLog.d(" [ " + seqId + " ] unregister push");

        if (mCurContext != null) {
            // onUnregisterResult in the receiver reads this entry under 512.
            mSeqIDSparseArray.put(512, seqId);
            XGPushManager.unregisterPush(mCurContext);

            IT.reportLog(MSDK_XG_PUSH_REPORT_TYPE, seqId, "{\"method\":\"unregisterPush\"}");
        } else {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            MSDKRet msdkRet = new MSDKRet(512, 17);
            IT.onPluginRetCallback(501, msdkRet, seqId);
        }
    }

    /**
     * Non-static inner class, so it reads and clears the enclosing XGPush's mAccount and uses its
     * mCurContext. Each instance reports with its own method id and sequence id.
     */
    class MSDKIOperatePushCallback implements XGIOperateCallback {
        public int mMethodID;
        public String mSeqID;
        /**
         * Set only on the bind callback created after a successful registration, where it holds
         * the registration data as text.
         */
        public String mTpnsToken;

        public MSDKIOperatePushCallback(int methodNameID, String seqID) {
            mMethodID = methodNameID;
            mSeqID = seqID;
        }

        @Override
        public void onFail(Object data, int errCode, String msg) {
            MSDKLog.e("[ " + mSeqID + " ] MSDKIOperatePushCallback fail, error code : " + errCode + " message ：" + msg + ", methodID : " + mMethodID);
            // A failed registration drops the pending account, so no later onSuccess tries to bind
            // it.
            if (mMethodID == 511) mAccount = null;
            MSDKRet msdkRet = new MSDKRet(9999, errCode, msg);
            msdkRet.methodNameID = mMethodID;
            IT.onPluginRetCallback(501, msdkRet, mSeqID);
        }

        @Override
        public void onSuccess(Object data, int flag) {
            // 说明是注册成功
            if ( !IT.isEmpty(mAccount) && mCurContext != null ){
                String account = mAccount;
                mAccount = null;
                // The bind result is reported under method id 511 and the original sequence id, so
                // the caller sees one answer for register plus bind.
                MSDKIOperatePushCallback callBack = new MSDKIOperatePushCallback(511,mSeqID);
                // mAccount is already cleared at this point, so returning here abandons the bind
                // for good.
                if( data == null ){
                    MSDKRet msdkRet = new MSDKRet(
                            mMethodID,
                            9999,
                            "the data object return by xg is empty, cannot get tpns token, will not continue bind",
                            -1,
                            "the data object return by xg is empty, cannot get tpns token");
                    IT.onPluginRetCallback(501, msdkRet, mSeqID);
                    return;
                }
                callBack.mTpnsToken = data.toString();
                MSDKLog.d("regist success and bind with account:" +account);
                XGPushManager.bindAccount(mCurContext,account,callBack);
            }
            // 说明是bind成功
            else{
                // 获取返回值
                MSDKRet msdkRet = new MSDKRet(0);
                msdkRet.methodNameID = mMethodID;
                JSONObject extra = new JSONObject();
                try {
                    extra.put("xgToken","");
                    // The token is data when data has non-empty text. Otherwise it is data's text,
                    // or "" when data is null, if no token was saved, and the saved mTpnsToken if
                    // one was. For example, data null with mTpnsToken "T" reports "T".
                    if(data!= null && !IT.isEmpty(data.toString()) || IT.isEmpty(mTpnsToken) ){
                        extra.put("xgTpnsToken",(data != null) ? data.toString() : "");
                    }else{
                        extra.put("xgTpnsToken",mTpnsToken);
                    }
                }catch (Exception e) {
                    MSDKLog.e(e.getMessage());
                }
                msdkRet.extraJson = extra.toString();
                IT.onPluginRetCallback(501, msdkRet, mSeqID);
            }
        }


    }

}
