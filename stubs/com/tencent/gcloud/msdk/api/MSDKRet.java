// Stand-in for the host SDK's result object handed back to the caller.
package com.tencent.gcloud.msdk.api;

public class MSDKRet {
    public int methodNameID;
    public int retCode;
    public String retMsg = "";
    public int thirdCode;
    public String thirdMsg = "";
    public String extraJson = "";

    public MSDKRet(int retCode) {
        this.retCode = retCode;
    }

    public MSDKRet(int methodNameID, int retCode) {
        this.methodNameID = methodNameID;
        this.retCode = retCode;
    }

    public MSDKRet(int retCode, int thirdCode, String thirdMsg) {
        this.retCode = retCode;
        this.thirdCode = thirdCode;
        this.thirdMsg = thirdMsg;
    }

    public MSDKRet(int methodNameID, int retCode, String retMsg, int thirdCode, String thirdMsg) {
        this(retCode, thirdCode, thirdMsg);
        this.methodNameID = methodNameID;
        this.retMsg = retMsg;
    }
}
