/*
 * Public entry point to background pre-download: a lazily created singleton that validates and
 * stores a shared static configuration and forwards every other call to the PreDownloadCore
 * singleton. Until a successful init, mConfig holds the defaults, and other classes read that
 * field directly. File cleanup is filtered so that only names resolving inside the configured
 * download directory reach the core.
 */
package com.belmeno.mgpa.bgdownload;

import com.belmeno.mgpa.bgdownload.core.PreDownloadCore;
import com.belmeno.mgpa.bgdownload.proxy.CallbackRegistry;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 后台预下载管理类
 */
@Keep
public class BgPreDownloadManager implements IBgPreDownloader {

    public static final String TAG = "MGPA-BgPreDownloadManager";

    /**
     * Shared mutable configuration that other classes read directly; only a successful init
     * replaces it, so a rejected init keeps the previous value.
     */
    public static PreDownloadConfig mConfig = PreDownloadConfig.createDefault();

    private BgPreDownloadManager() {

    }

    private static class InstanceHolder {
        private static final BgPreDownloadManager INSTANCE = new BgPreDownloadManager();
    }

    public static BgPreDownloadManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Accepts a config only if its download path is non-empty and the directory exists or can be
     * created; each failure is logged with its cause and returns false.
     */
    private static boolean checkInit(PreDownloadConfig config) {
        String errMsg;

        if (null == config) {
            errMsg = "[checkInit]: init fail, config is null!";
        } else if (StringUtil.isEmpty(config.getDownloadPath())) {
            errMsg = "[checkInit]: init fail, downloadPath is empty!";
        } else if (FileUtil.createOrExistsDir(new File(config.getDownloadPath()))) {
            return true;
        } else {
            errMsg = "[checkInit]: init fail, downloadPath: " + config.getDownloadPath() + " create fail.";
        }

        LogUtil.e(TAG, errMsg);
        return false;
    }


    @Override
    public void setBgPreDownloadCallback(IBgPreDownloadCallback listener) {
        CallbackRegistry.setCallback(listener);
    }

    @Override
    public synchronized boolean init(PreDownloadConfig config) {
        // A caller whose control role ranks below the role of the current config is refused, so a
        // lower-priority caller cannot replace settings made by a higher one.
        if (!config.getCtrlRole().isHigherOrEqualPriority(mConfig.getCtrlRole())) {
            LogUtil.w(TAG, "[init]: control priority is lower than: " + mConfig.getCtrlRole());
            return false;
        }

        // The result of PreDownloadConfig.copy, not the caller's object, is what gets validated
        // and stored.
        PreDownloadConfig cloned = PreDownloadConfig.copy(config);
        if(!checkInit(cloned)) {
            return false;
        }

        mConfig = cloned;

        LogUtil.d(TAG, "[init]: " + mConfig);
        return true;
    }

    @Override
    public void start() {
        PreDownloadCore.getInstance().startDownload();
    }


    @Override
    public void stop() {
        // stop only schedules a pause check in the core; destroy is the call that stops the core.
        PreDownloadCore.getInstance().schedulePauseCheck();
    }

    @Override
    public void destroy() {
        PreDownloadCore.getInstance().stop();
    }

    @Override
    public void updateTask() {
        PreDownloadCore.getInstance().startFetch();
    }

    @Override
    public PreDownloadJobInfo getTasks() {
        return PreDownloadCore.getInstance().getJobInfo();
    }

    @Override
    public String queryTask(boolean isCache) {
        if (isCache) {
            return PreDownloadCore.getInstance().getCachedJobInfo();
        } else {
            return PreDownloadCore.getInstance().getJobInfoJson();
        }
    }

    @Override
    public void registerDownloadStatusListener(IPreDownloadJobListener listener) {
        PreDownloadCore.getInstance().addListener(listener);
    }

    @Override
    public void unregisterDownloadStatusListener(IPreDownloadJobListener listener) {
        PreDownloadCore.getInstance().removeListener(listener);
    }

    @Override
    public void cleanPreDownloadFile(String[] fileNames) {
        if (fileNames == null) {
            PreDownloadCore.getInstance().deleteTasks(fileNames);
            return;
        }
        String downloadPath = mConfig.getDownloadPath();
        List<String> accepted = new ArrayList<>();
        for (String fileName : fileNames) {
            // Null entries are kept and forwarded, while each non-null name must resolve inside
            // the download directory.
            if (fileName == null || isInsideDownloadPath(downloadPath, fileName)) {
                accepted.add(fileName);
            } else {
                LogUtil.w(TAG, "[cleanPreDownloadFile]: ignore file outside download path: " + fileName);
            }
        }
        PreDownloadCore.getInstance().deleteTasks(accepted.toArray(new String[0]));
    }

    /**
     * Canonicalises both paths, so .. segments and symbolic links are resolved before the
     * comparison. The appended separator stops prefix matches on sibling folders: with base
     * /data/dl, "../dl2/a" becomes /data/dl2/a and is rejected, while "a" becomes /data/dl/a and
     * is accepted. A name that resolves to the base itself is rejected. With an empty download
     * path, both sides resolve against the working directory, and any IOException counts as
     * outside.
     */
    private static boolean isInsideDownloadPath(String downloadPath, String fileName) {
        try {
            boolean noBase = StringUtil.isEmpty(downloadPath);
            File base = new File(noBase ? "" : downloadPath).getCanonicalFile();
            File target = (noBase ? new File(fileName) : new File(downloadPath, fileName)).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    public void startFollow() {
        PreDownloadCore.getInstance().resumeDownload();
    }

}
