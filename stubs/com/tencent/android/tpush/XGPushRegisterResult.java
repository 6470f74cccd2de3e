// Stand-in for the push SDK's registration result (the push service stand-in answers registration through
// XGIOperateCallback and never sends one).
package com.tencent.android.tpush;

import org.json.JSONObject;

public class XGPushRegisterResult {
    public JSONObject toJson() {
        return new JSONObject();
    }
}
