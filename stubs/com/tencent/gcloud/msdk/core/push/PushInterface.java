// Stand-in for the host SDK's push module interface that push plug-ins implement.
package com.tencent.gcloud.msdk.core.push;

import com.tencent.gcloud.msdk.api.push.MSDKLocalNotification;

public interface PushInterface {
    void registerPush(String account, String seqId);

    void unregisterPush(String seqId);

    void setTag(String tag, String seqId);

    void deleteTag(String tag, String seqId);

    void setAccount(String account, String seqId);

    void deleteAccount(String account, String seqId);

    void addLocalNotification(MSDKLocalNotification notification, String seqId);

    void clearLocalNotifications(String seqId);
}
