// Stand-in for the push SDK's local message: every setting is kept in a Bundle that goes with the notification.
package com.tencent.android.tpush;

import android.os.Bundle;

public class XGLocalMessage {
    /**
     * Settings can only be read back through this package-private Bundle, while the push SDK's
     * message has a getter for each setting.
     */
    final Bundle extras = new Bundle();

    public void setType(int v) { extras.putInt("type", v); }
    public void setTitle(String v) { extras.putString("title", v); }
    public void setContent(String v) { extras.putString("content", v); }
    public void setDate(String v) { extras.putString("date", v); }
    public void setHour(String v) { extras.putString("hour", v); }
    public void setMin(String v) { extras.putString("min", v); }
    public void setRing(int v) { extras.putInt("ring", v); }
    public void setRing_raw(String v) { extras.putString("ring_raw", v); }
    public void setLights(int v) { extras.putInt("lights", v); }
    public void setVibrate(int v) { extras.putInt("vibrate", v); }
    public void setIcon_res(String v) { extras.putString("icon_res", v); }
    public void setPackageDownloadUrl(String v) { extras.putString("packageDownloadUrl", v); }
    public void setBuilderId(long v) { extras.putLong("builderId", v); }
    public void setStyle_id(int v) { extras.putInt("style_id", v); }
    public void setAction_type(int v) { extras.putInt("action_type", v); }
    public void setActivity(String v) { extras.putString("activity", v); }
    public void setUrl(String v) { extras.putString("url", v); }
    public void setIntent(String v) { extras.putString("intent", v); }
    public void setPackageName(String v) { extras.putString("packageName", v); }

    @Override
    public String toString() {
        return extras.toString();
    }
}
