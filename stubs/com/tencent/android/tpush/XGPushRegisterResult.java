// Stand-in for the push SDK's registration result.
package com.tencent.android.tpush;

import org.json.JSONObject;

import java.util.Collections;

public class XGPushRegisterResult {
    public String token = "";

    public JSONObject toJson() {
        return new JSONObject(Collections.singletonMap("token", token));
    }
}
