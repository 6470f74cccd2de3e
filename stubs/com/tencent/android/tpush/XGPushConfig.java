// Stand-in for the push SDK's configuration: it keeps every setting it is given, by name.
package com.tencent.android.tpush;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class XGPushConfig {
    /**
     * Calls only record their value here by name; unlike the push SDK, none of them turns on debug
     * logging or a vendor push channel.
     */
    public static final Map<String, Object> values = new HashMap<>();

    public static void enableDebug(Context c, boolean on) { values.put("debug", on); }

    public static void enablePullUpOtherApp(Context c, boolean on) { values.put("pullUpOtherApp", on); }

    public static void enableFcmPush(Context c, boolean on) { values.put("fcm", on); }

    public static void setHuaweiDebug(boolean on) { values.put("huaweiDebug", on); }

    public static void setMiPushAppId(Context c, String v) { values.put("miAppId", v); }

    public static void setMiPushAppKey(Context c, String v) { values.put("miAppKey", v); }

    public static void setMzPushAppId(Context c, String v) { values.put("mzAppId", v); }

    public static void setMzPushAppKey(Context c, String v) { values.put("mzAppKey", v); }

    public static void setOppoPushAppId(Context c, String v) { values.put("oppoAppId", v); }

    public static void setOppoPushAppKey(Context c, String v) { values.put("oppoAppKey", v); }

    public static void enableOtherPush(Context c, boolean on) { values.put("otherPush", on); }

    public static void setAccessId(Context c, long v) { values.put("accessId", v); }

    public static void setAccessKey(Context c, String v) { values.put("accessKey", v); }
}
