package com.belmeno.mgpa.bgdownload;

import com.belmeno.mgpa.bgdownload.util.DeviceInfo;
import com.belmeno.mgpa.toolkit.util.AppUtil;

/**
 * 预下载配置
 */
public class PreDownloadConfig {

    private final boolean canMobileNet;
    private final String downloadPath;
    /** KB/s, 0 is unlimited. */
    private final long limitedSpeed;
    private final String token;
    private CtrlRole ctrlRole;
    private final boolean autoResumeByWiFi;

    public PreDownloadConfig(boolean canMobileNet, String downloadPath, long limitedSpeed, String token,
                             CtrlRole ctrlRole, boolean autoResumeByWiFi) {
        this.canMobileNet = canMobileNet;
        this.downloadPath = downloadPath;
        this.limitedSpeed = limitedSpeed;
        this.token = token;
        this.ctrlRole = ctrlRole;
        this.autoResumeByWiFi = autoResumeByWiFi;
    }

    /**
     * No control role yet, so any init may replace it. Files fetched before any init go to the
     * download folder once the app context is known.
     */
    public static PreDownloadConfig createDefault() {
        String downloadPath = AppUtil.getAppContext() == null ? "" : DeviceInfo.getDownloadPath();
        return new PreDownloadConfig(false, downloadPath, 0, "", CtrlRole.NONE, false);
    }

    public static PreDownloadConfig copy(PreDownloadConfig config) {
        return new PreDownloadConfig(config.canMobileNet, config.downloadPath, config.limitedSpeed, config.token,
                config.ctrlRole, config.autoResumeByWiFi);
    }

    public boolean isCanMobileNet() {
        return canMobileNet;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public long getLimitedSpeed() {
        return limitedSpeed;
    }

    public String getToken() {
        return token;
    }

    public CtrlRole getCtrlRole() {
        return ctrlRole;
    }

    public void setCtrlRole(CtrlRole ctrlRole) {
        this.ctrlRole = ctrlRole;
    }

    public boolean isAutoResumeByWiFi() {
        return autoResumeByWiFi;
    }

    @Override
    public String toString() {
        return "PreDownloadConfig{canMobileNet=" + canMobileNet + ", downloadPath=" + downloadPath
                + ", limitedSpeed=" + limitedSpeed + ", ctrlRole=" + ctrlRole
                + ", autoResumeByWiFi=" + autoResumeByWiFi + "}";
    }
}
