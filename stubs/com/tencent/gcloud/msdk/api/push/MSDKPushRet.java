// Stand-in for the host SDK's push event result.
package com.tencent.gcloud.msdk.api.push;

import com.tencent.gcloud.msdk.api.MSDKRet;

public class MSDKPushRet extends MSDKRet {
    public int type;
    public String notification = "";

    public MSDKPushRet(int retCode) {
        super(retCode);
    }
}
