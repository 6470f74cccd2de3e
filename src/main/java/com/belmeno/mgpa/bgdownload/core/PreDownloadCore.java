/*
 * Drives a background pre-download job: a fetch step pulls the job description from the
 * repository, a gated download step hands each package to a lazily built downloader, and this
 * object, registered as the downloader's listener, folds status callbacks back into per-package
 * state. Work is queued as DelegatingRunnable instances on one TaskScheduler, and the fetch task
 * chains into the download task only when resumeDownload set that as its delegate. The mutable job
 * field is shared by all tasks and callbacks and is replaced wholesale after a successful fetch.
 * Progress reaches listeners and the CallbackRegistry as JSON snapshots, throttled to one per
 * second unless forced.
 */
package com.belmeno.mgpa.bgdownload.core;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.mgpa.bgdownload.CtrlRole;
import com.belmeno.mgpa.bgdownload.EndReason;
import com.belmeno.mgpa.bgdownload.IPreDownloadJobListener;
import com.belmeno.mgpa.bgdownload.PreDownloadJobInfo;
import com.belmeno.mgpa.bgdownload.PreDownloadJobStatus;
import com.belmeno.mgpa.bgdownload.proxy.CallbackRegistry;
import com.belmeno.mgpa.bgdownload.report.DownloadReporter;
import com.belmeno.mgpa.bgdownload.util.DeviceInfo;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.tencent.tkd.downloader.DownloadListener;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.DownloadTaskInfo;
import com.tencent.tkd.downloader.ITkdDownloader;
import com.tencent.tkd.downloader.TkdDownload;
import com.tencent.tkd.downloader.TkdDownloaderConfig;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Jobs/download business core
 * 1、Control the content of the background download
 * 2、Report and monitor the status of the download
 * Download generation：get jobInfo → downloader(TkdDownloader) → download module(TkdDownload)
 * → file system(storage)
 */
public class PreDownloadCore implements DownloadListener {
    /**
     * Not final because FetchResultHandler.onSuccess swaps in the pulled job; the code here reads
     * the field each time rather than holding on to an earlier job object.
     */
    PreDownloadJob job = new PreDownloadJob();
    /**
     * Runs the fetch, download and pause tasks, and is also passed to repository.fetch together
     * with the result handler.
     */
    final TaskScheduler scheduler = new TaskScheduler();
    final PreDownloadRepository repository = new PreDownloadRepository();
    /**
     * Copy-on-write, so the notify loops can iterate while listeners are added or removed from
     * other threads; addListener keeps entries unique and non-null.
     */
    private final List<IPreDownloadJobListener> listeners = new CopyOnWriteArrayList<>();

    // Pulls the job info asynchronously; the delegate task is scheduled once the pull succeeds.
    private final DelegatingRunnable fetchTask = new FetchTask();

    // Checks fetch state, permission, space, retry delay and network before starting the downloads.
    private final DelegatingRunnable downloadTask = new DelegatingRunnable() {
        @Override
        public void run() {
            LogUtil.d("", "[DownloadTask]: execute downloadTask");
            try {
                // The gates are checked in a fixed order and the first one that fails decides the
                // end reason. A status earlier than INFO_FETCH_END in enum order means the fetch
                // has not finished, and that case returns without notifying anyone; every other
                // failed gate sets an EndReason and reports FOLLOW_END.
                if (job.getStatus().ordinal() < PreDownloadJobStatus.INFO_FETCH_END.ordinal()) {
                    LogUtil.d("", "[startDownload]: not fetch download task.");
                } else if (!job.hasTasks()) {
                    LogUtil.d("", "[startDownload]: no tasks.");
                    job.setEndReason(EndReason.NO_TASKS);
                    notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
                } else if (!job.isAllowed()) {
                    // A disallowed job with a pending retry delay is reported as DELAY_RETRY
                    // rather than NO_ALLOW, so listeners can tell a postponed run from a refused
                    // one.
                    if (job.getRetryDelay() > 0) {
                        LogUtil.d("", "[startDownload]: retry after while.");
                        job.setEndReason(EndReason.DELAY_RETRY);
                    } else {
                        LogUtil.d("", "[startDownload]: don't allow download.");
                        job.setEndReason(EndReason.NO_ALLOW);
                    }
                    notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
                } else if (!hasEnoughSpace()) {
                    LogUtil.d("", "[startDownload]: don't enough space");
                    job.setEndReason(EndReason.NO_SPACE);
                    notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
                } else if (job.getRetryDelay() > 0) {
                    LogUtil.d("", "[startDownload]: retry after while.");
                    job.setEndReason(EndReason.DELAY_RETRY);
                    notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
                } else if (!BgPreDownloadManager.mConfig.isCanMobileNet() && !DeviceUtil.isWifiConnect()) {
                    LogUtil.d("", "[startDownload]: no allow download without WiFi.");
                    job.setEndReason(EndReason.INCORRECT_NETWORK);
                    notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
                } else {
                    startDownloads();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    };

    // Pauses every running download of the job and publishes the current job info.
    private final DelegatingRunnable pauseTask = new DelegatingRunnable() {
        @Override
        public void run() {
            try {
                // Without a downloader (CtrlRole NONE or a creation failure), nothing is paused
                // and no job JSON is published.
                if (!ensureDownloader()) {
                    return;
                }
                // Sends -1 to the registry before any package is paused.
                CallbackRegistry.get().onTotalProgressChange(-1);
                List<DownloadTaskInfo> allTaskInfos = downloader.getAllDownloadList();
                // Only downloader tasks whose url belongs to the current job are touched, and
                // tasks already paused or complete are left alone, so repeated pause checks do not
                // pause or save the same package twice. Each paused package is saved so its PAUSE
                // status is kept in the repository.
                for (DownloadTaskInfo taskInfo : allTaskInfos) {
                    PreDownloadPkg pkg = job.getPkg(taskInfo.url);
                    if (pkg != null) {
                        if (!taskInfo.downloadStatus.equals(DownloadStatus.PAUSE) && !taskInfo.downloadStatus.equals(DownloadStatus.COMPLETE)) {
                            downloader.pauseDownload(taskInfo.url);
                            pkg.setStatus(PreDownloadPkg.DownloadStatus.PAUSE);
                            repository.save(pkg);
                            pkg.outputLog.append("_").append(taskInfo.progress);
                            pkg.errorLog.append("_").append("");
                        }
                    }
                }
                // The snapshot is taken after the loop, so it already carries the PAUSE statuses
                // set above.
                String downloadInfoJson = job.toJson();
                CallbackRegistry.get().notifyCurrentBgDownloadInfo(downloadInfoJson);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    };

    /**
     * Time of the last published job JSON in epoch milliseconds; starting at zero lets the first
     * unforced notification pass the one-second throttle.
     */
    private long lastNotifyTime = 0;
    /**
     * Created lazily by ensureDownloader and reused afterwards; stays null while CtrlRole is NONE
     * or creation throws.
     */
    private ITkdDownloader downloader;

    /**
     * Set by startDownload and stop; once true, getCachedJobInfo answers from the in-memory job
     * instead of loading from the repository.
     */
    private boolean loadedInMemory = false;

    /**
     * Private so that the holder's single instance is the only one.
     */
    private PreDownloadCore() {}

    /**
     *
     * @param status   Job Task Status
     * @param jobInfo   Task information
     */
    private void notifyJobStatus(PreDownloadJobStatus status, PreDownloadJob jobInfo) {
        // Each listener gets its own PreDownloadJobInfo conversion of the job, and a listener that
        // throws is logged and skipped so the others still hear about the change.
        for (IPreDownloadJobListener l : listeners) {
            try {
                l.onPreDownloadJobStatusChange(status, PreDownloadJobInfo.convertFrom(jobInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards one package's status to every listener and ignores a null package. Unlike
     * notifyJobStatus, an exception from a listener is not caught here and reaches the caller.
     */
    private void notifyFileStatus(PreDownloadPkg.DownloadStatus status, PreDownloadPkg pkg) {
        if (pkg == null) {
            return;
        }
        for (IPreDownloadJobListener l : listeners) {
            l.onPreDownloadFileStatusChange(status, PreDownloadJobInfo.PreDownloadPkgInfo.convertFrom(pkg));
        }
    }

    /**
     * Clear the obsolete task and the downloaded files stored locally
     */
    private void clearStaleTasks(PreDownloadJob pulledJob) {
        // If the task information of downloader pulling is not within the plan, it will be deleted
        if (ensureDownloader()) {
            // Compares the downloader's own task list with the freshly pulled job by url; any task
            // the new job does not name is deleted from the downloader.
            List<DownloadTaskInfo> taskInfoList = downloader.getAllDownloadList();
            for (DownloadTaskInfo info : taskInfoList) {
                PreDownloadPkg pkg = pulledJob.getPkg(info.url);
                if (pkg == null) {
                    LogUtil.d("", "[clearHistoryTask]: " + info.fileName + " is no in native jobInfo, delete.");
                    downloader.deleteDownload(info.url);
                }
            }
        }
        // A job that did not come from the cache clears the whole download directory, while a
        // cached job leaves the directory as it is.
        if (!pulledJob.isCached()) {
            clearDownloadDir();
        }
    }

    /**
     * Publishes the job JSON through the registry, dropping unforced calls made within 1000 ms of
     * the last publish. Example: after a publish at 5000 ms, an unforced call at 5600 is skipped
     * and one at 6000 goes out (6000 - 5000 is not below 1000). A forced call at 5600 goes out and
     * moves the timestamp to 5600.
     */
    private void notifyProgressThrottled(boolean force) {
        if (!force && System.currentTimeMillis() - lastNotifyTime < 1_000) {
            // throttle updates to once per second if not force
        } else {
            lastNotifyTime = System.currentTimeMillis();
            CallbackRegistry.get().notifyCurrentBgDownloadInfo(job.toJson());
        }
    }

    /**
     * Scans the configured download path; listFiles returns null for a missing or unreadable
     * directory, and that case and an empty directory both return before anything is reported.
     * Each matching file is deleted and the result of the delete is passed to DownloadReporter.
     */
    private void clearDownloadDir() {
        File dir = new File(BgPreDownloadManager.mConfig.getDownloadPath());
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (File f : files) {
            if (f.getName().endsWith("")) {
                DownloadReporter.report(f, f.delete(), "");
            }
        }
    }

    /**
     * Returns false without touching the downloader whenever CtrlRole is NONE, so every caller
     * backs off in that mode even if a downloader was built earlier. Otherwise it builds the
     * downloader once, allowing only one download at a time.
     */
    private boolean ensureDownloader() {
        try {
            if (BgPreDownloadManager.mConfig.getCtrlRole() == CtrlRole.NONE) {
                LogUtil.d("", "[ensureTkdDownloader]: fail by CtrlRole = NONE");
                return false;
            }
            if (downloader == null) {
                TkdDownloaderConfig.Builder builder = new TkdDownloaderConfig.Builder().maxDownloadCountSameTime(1);
                // The optional settings sit in a nested try that catches Error, so a downloader
                // library without these builder methods still yields a downloader with the base
                // config. The speed limit is the configured value multiplied by 1024, so 200
                // becomes 204800.
                try {
                    builder.isSingleSlice(true)
                            .isAutoResumeByWiFi(BgPreDownloadManager.mConfig.isAutoResumeByWiFi())
                            .limitedSpeed(BgPreDownloadManager.mConfig.getLimitedSpeed() * 1024L);
                } catch (Error e) {
                    LogUtil.e("", "[PreDownloadPkg]: download sdk not support: single slice / auto resume by WiFi / limited speed config.");
                }
                downloader = TkdDownload.downloader(AppUtil.getAppContext(), builder.build());
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.e("", "[Downloader]: get fail");
            return false;
        }
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialization ensures that happens once.
     */
    private static class InstanceHolder {
        private static final PreDownloadCore INSTANCE = new PreDownloadCore();
    }

    public static PreDownloadCore getInstance() {
        return InstanceHolder.INSTANCE;
    }


    /**
     * Requires twice the job's space, counting the bytes already in the download directory along
     * with the free space. Example: 300 MB required needs 600 MB; 400 MB free plus 250 MB already
     * downloaded gives 650 MB, so the check passes.
     */
    private boolean hasEnoughSpace() {
        // available + downloaded
        return job.getRequiredSpace() * 2L <= DeviceInfo.getAvailableSpace() + FileUtil.getFileSize(new File(DeviceInfo.getDownloadPath()));
    }

    /**
     * Pushes the job's aggregate progress to the registry on every call, with no throttle.
     */
    private void notifyTotalProgress() {
        CallbackRegistry.get().onTotalProgressChange(job.getTotalProgress());
    }

    private void startDownloads() {
        if (!ensureDownloader()) {
            return;
        }
        // Registers this object for status callbacks before any download starts, so events from
        // the first started task reach onDownloadStatusChanged.
        downloader.addDownloadListener(this);
        boolean failedTask = false;
        boolean completeTask = false;
        // Starts every package that is neither COMPLETE nor FAILED. A nonzero start code marks the
        // package FAILED at once, and zero marks it PROGRESS without waiting for a callback.
        // Packages that already failed are not retried here.
        for (Map.Entry<String, PreDownloadPkg> entry : job.getPkgs().entrySet()) {
            PreDownloadPkg pkg = entry.getValue();
            if (pkg.getStatus() != PreDownloadPkg.DownloadStatus.COMPLETE && pkg.getStatus() != PreDownloadPkg.DownloadStatus.FAILED) {
                int error = downloader.startDownload(pkg.getDownloadInfo());
                LogUtil.e("", "[tkdStartDownload]: start code: " + error);
                if (error != 0) {
                    pkg.setStatus(PreDownloadPkg.DownloadStatus.FAILED);
                    failedTask = true;
                } else {
                    pkg.setStatus(PreDownloadPkg.DownloadStatus.PROGRESS);
                }
            }
        }
        // Reconciles with the downloader's records: a task it already reports as COMPLETE whose
        // file still exists marks its package complete at 100 and saves it. A COMPLETE record
        // whose file is gone leaves the package as it was set above.
        List<DownloadTaskInfo> taskInfoList = downloader.getAllDownloadList();
        for (DownloadTaskInfo taskInfo : taskInfoList) {
            PreDownloadPkg pkg = job.getPkgs().get(taskInfo.url);
            if (null == pkg) {
                continue;
            }
            if (taskInfo.downloadStatus == DownloadStatus.COMPLETE) {
                String filePath = taskInfo.folderPath + File.separator + taskInfo.fileName;
                if (FileUtil.checkFileExsits(filePath)) {
                    LogUtil.d("", taskInfo.fileName + " tkd down complete, and file exist");
                    pkg.progress = 100;
                    pkg.setStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
                    repository.save(pkg);
                    completeTask = true;
                }
            }
        }
        // Forces a JSON publish past the throttle when any package changed to FAILED or COMPLETE
        // in this pass.
        if (failedTask || completeTask) {
            notifyProgressThrottled(true);
        }
        // && binds tighter than ||, so this reads as (a start failed and a FAILED package exists)
        // or (a completion was found and a COMPLETE package exists); either one reports
        // FOLLOW_END.
        if (failedTask && job.hasPkgWithStatus(PreDownloadPkg.DownloadStatus.FAILED) || (completeTask && job.hasPkgWithStatus(
            PreDownloadPkg.DownloadStatus.COMPLETE))) {
            notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, job);
        }
    }

    /**
     * Stop all tasks
     */
    public synchronized void stop() {
        // Paused while the job still knows its downloads: the pause check skips the ones it forgot.
        pauseTask.run();
        // The reset comes after the pause so that the pause still finds the packages;
        // loadedInMemory then makes getCachedJobInfo return the reset job instead of reading the
        // repository.
        job.reset();
        loadedInMemory = true;
        // The directory is cleared even when no downloader exists, and only unregistering the
        // listener needs one.
        clearDownloadDir();
        if (!ensureDownloader()) {
            return;
        }
        downloader.removeDownloadListener(this);
    }

    /**
     * Add jobInfo task listener
     *
     * @param listener
     */
    public void addListener(final IPreDownloadJobListener listener) {
        // Null and already registered listeners are ignored, so each listener is notified once per
        // event.
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * delete task
     *
     * @param names
     */
    public synchronized void deleteTasks(String[] names) {
        // A null or empty array means delete everything. Otherwise each name is looked up with
        // findPkg, and unknown names are skipped.
        if (names != null && names.length > 0) {
            for (String name : names) {
                PreDownloadPkg pkg = job.findPkg(name);
                if (pkg == null) {
                    continue;
                }
                String taskUrl = pkg.getDownloadInfo().url;
                // No downloader, or no task for the url: nothing was downloaded, only the job forgets it.
                DownloadTaskInfo downloadTaskInfo = ensureDownloader() ? downloader.getDownload(taskUrl) : null;
                if (downloadTaskInfo != null) {
                    String path = downloadTaskInfo.folderPath + File.separator + downloadTaskInfo.fileName;
                    // Delete the download task downloaded
                    if (downloadTaskInfo.downloadStatus == DownloadStatus.COMPLETE && FileUtil.isFileExsits(path)) {
                        boolean delete = FileUtil.deleteFile(path);
                        DownloadReporter.report(new File(path), delete, "");
                    }
                    downloader.deleteDownload(taskUrl);
                }
                // The package leaves the job even when the downloader had no record of it.
                job.removePkg(name);
            }
        } else {
            // stop pauses the downloads, resets the job and clears the download directory first.
            // The loop below then deletes completed files at paths taken from the downloader's
            // records rather than from a directory listing.
            stop();
            if (!ensureDownloader()) {
                return;
            }
            List<DownloadTaskInfo> taskInfos = downloader.getAllDownloadList();
            for (DownloadTaskInfo info : taskInfos) {
                String path = info.folderPath + File.separator + info.fileName;
                // Delete the download task downloaded
                if (info.downloadStatus == DownloadStatus.COMPLETE && FileUtil.isFileExsits(path)) {
                    boolean delete = FileUtil.deleteFile(path);
                    DownloadReporter.report(new File(path), delete, "");
                }
            }
        }
    }

    /**
     * Fetch the pre download job info
     */
    public void startFetch() {
        if (job.hasTasks()) {
            // Prevent repeated pull of tasks
            return;
        }
        // Clears any delegate left by resumeDownload, so this fetch stops after publishing the
        // job. The delegate lives on the shared fetchTask and is read only when the pull succeeds,
        // so a later setDelegate call before that point changes what runs next.
        fetchTask.setDelegate(null);
        scheduler.schedule(fetchTask);
    }

    /**
     * Remove jobInfo task listener
     *
     * @param listener
     */
    public void removeListener(IPreDownloadJobListener listener) {
        listeners.remove(listener);
    }

    public String getJobInfoJson() {
        return job.toJson();
    }

    /**
     * Get jobInfo task information from the cache path
     *
     * @return JSON format cache task information
     */
    public String getCachedJobInfo() {
        String cache;
        // The repository copy is read only while the job is not cached and nothing has been loaded
        // or reset in memory; in every other case the in-memory job JSON is returned.
        if (!job.isCached() && !loadedInMemory) {
            cache = repository.load();
        } else {
            LogUtil.d("", "[getBgPreDownloadFromCache]: turn to get from memory.");
            cache = getJobInfoJson();
        }
        return cache;
    }

    /**
     * Get the entity version of the pre download task information
     *
     * @return Pre download task information
     */
    public PreDownloadJobInfo getJobInfo() {
        return PreDownloadJobInfo.convertFrom(job);
    }

    /**
     * Schedule the download task
     */
    public synchronized void startDownload() {
        // Only queued, not run here; the gates in downloadTask decide later whether anything
        // starts.
        scheduler.schedule(downloadTask);
        // Set right after queuing, so getCachedJobInfo switches to the in-memory job even if the
        // queued run ends with FOLLOW_END.
        loadedInMemory = true;
    }

    public synchronized void resumeDownload() {
        // With no tasks, the fetch is queued with downloadTask as its delegate, so downloading
        // follows a successful fetch. With tasks present, it goes straight to the download gates.
        if (!job.hasTasks()) {
            fetchTask.setDelegate(downloadTask);
            scheduler.schedule(fetchTask);
        } else {
            scheduler.schedule(downloadTask);
        }
    }

    /**
     * Pausing runs on the scheduler here, while stop runs the same task directly on the calling
     * thread.
     */
    public synchronized void schedulePauseCheck() {
        scheduler.schedule(pauseTask);
    }

    /**
     * Called by the downloader for each task state change. It copies the state into the matching
     * package, saves and reports it, then notifies the listeners.
     */
    @Override
    public void onDownloadStatusChanged(DownloadStatus downloadStatus, final DownloadTaskInfo info) {
        if (info == null || downloadStatus == null) {
            return;
        }
        if (!ensureDownloader()) {
            return;
        }
        try {
            final String taskUrl = info.url;
            PreDownloadPkg pkg = job.getPkg(taskUrl);
            // A callback for a url the job does not know deletes that task from the downloader, so
            // tasks outside the current job are dropped as they report.
            if (pkg == null) {
                downloader.deleteDownload(taskUrl);
                LogUtil.w("", "[onDownloadStatusChanged]: task not in PreDownloadJob :" + info.fileName + " deleted.");
                return;
            }
            // noLogic stays false only for FAILED and COMPLETE, which force a JSON publish; every
            // other status goes through the one-second throttle.
            boolean noLogic = false;
            LogUtil.debug("MGPA-PreDownloadCoreImp[onDownloadStatusChanged]: fileName: %s; status: %s; progress: %s; speed: %s",
                info.fileName, downloadStatus, info.progress, DeviceInfo.formatSpeed(info.speed));
            // The error code is turned into a string when error details exist, and is empty
            // otherwise.
            String errorCode = info.errorDetail != null ? String.valueOf(info.errorDetail.errCode) : "";
            final String ext = "";
            switch (downloadStatus) {
                // CREATE only records progress and size; it is not saved to the repository and
                // does not push total progress.
                case CREATE: {
                    pkg.progress = info.progress;
                    pkg.size = info.downloadedSize;

                    pkg.setStatus(PreDownloadPkg.DownloadStatus.CREATED);
                    noLogic = true;
                }
                break;
                case START: {
                    pkg.outputLog.append("_").append(info.progress);
                    pkg.errorLog.append("_").append("");
                    pkg.setStatus(PreDownloadPkg.DownloadStatus.START);
                    pkg.progress = info.progress;
                    pkg.size = info.downloadedSize;
                    notifyTotalProgress();
                    DownloadReporter.report(ext, pkg, "", info.speed, "", errorCode, "");
                    noLogic = true;
                }
                break;
                case PAUSE: {
                    pkg.outputLog.append("_").append(info.progress);
                    pkg.errorLog.append("_").append("");
                    pkg.progress = info.progress;
                    pkg.size = info.downloadedSize;
                    pkg.setStatus(PreDownloadPkg.DownloadStatus.PAUSE);
                    repository.save(pkg);
                    notifyTotalProgress();
                    DownloadReporter.report(ext, pkg, "", info.speed, "", errorCode, "");
                    noLogic = true;
                }
                break;
                case FAILED: {
                    LogUtil.e("", info.fileName + " download failed!!!  " + errorCode);
                    pkg.outputLog.append("_").append(info.progress);
                    pkg.errorLog.append("_").append("");
                    pkg.progress = info.progress;
                    pkg.size = info.downloadedSize;
                    pkg.errorCode = errorCode;
                    pkg.setStatus(PreDownloadPkg.DownloadStatus.FAILED);
                    repository.save(pkg);
                    notifyTotalProgress();
                    DownloadReporter.report(ext, pkg, "", info.speed, ext, errorCode, "");
                }
                break;
                case COMPLETE: {
                    pkg.outputLog.append("_").append(info.progress);
                    pkg.progress = info.progress;
                    pkg.size = info.downloadedSize;
                    pkg.setStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
                    // The checksum is computed on the path from the package's own download info,
                    // not on the folder and name in the callback. A null or mismatching MD5,
                    // compared without regard to case, deletes the file and turns the package
                    // FAILED, so this branch never leaves a bad file marked COMPLETE.
                    File downloadFile = new File(pkg.getDownloadInfo().folderPath, pkg.getDownloadInfo().fileName);
                    String fileMD5 = FileUtil.calcMD5(downloadFile);
                    if (fileMD5 != null && fileMD5.equalsIgnoreCase(pkg.getMd5())) {
                        pkg.errorLog.append("_").append("");
                        errorCode = "";
                    } else {
                        LogUtil.d("", "[onDownloadStatusChanged]: " + info.fileName + " download complete. but md5 is error,so delete.");
                        downloadFile.delete();
                        pkg.setStatus(PreDownloadPkg.DownloadStatus.FAILED);
                        pkg.errorLog.append("_").append("");
                        errorCode = "";
                    }
                    repository.save(pkg);
                    notifyTotalProgress();
                    DownloadReporter.report(ext, pkg, "", info.speed, ext, errorCode, "");
                }
                break;
                case PROGRESS: {
                    // Progress is saved and pushed only when the percentage changed, so repeated
                    // callbacks at the same value do not write to the repository.
                    pkg.setStatus(PreDownloadPkg.DownloadStatus.PROGRESS);
                    pkg.size = info.downloadedSize;
                    noLogic = true;
                    if (pkg.progress != info.progress) {
                        pkg.progress = info.progress;
                        notifyTotalProgress();
                        // log every 10 percent step
                        if (info.progress % 10 == 0 || info.progress > pkg.lastLoggedProgress + 10) {
                            pkg.lastLoggedProgress = info.progress;
                            pkg.outputLog.append("_").append(info.progress);
                            pkg.errorLog.append("_").append("");
                        }
                        repository.save(pkg);
                    }
                }
                break;
                default:
                    noLogic = true;
                    break;
            }
            // Runs after every handled status, so listeners get the package status even for CREATE
            // and for statuses that fall to default.
            notifyProgressThrottled(!noLogic);
            notifyFileStatus(pkg.getStatus(), pkg);
            // The job-level status is passed on when the job reports having a package in this
            // package's new status.
            if (job.hasPkgWithStatus(pkg.getStatus())) {
                notifyJobStatus(job.getStatus(), job);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An inner class so it can read and replace the outer job; the delegate it inherits decides
     * what is scheduled after a successful pull.
     */
    class FetchTask extends DelegatingRunnable {

        @Override
        public void run() {
            LogUtil.d("", "[fetchPreDownloadTask]: execute fetchDownloadTask");
            // Announces INFO_FETCH_START and clears the previous end reason before the
            // asynchronous pull, so listeners see the fetch begin.
            job.setStatus(PreDownloadJobStatus.INFO_FETCH_START);
            job.setEndReason(EndReason.NONE);
            notifyJobStatus(job.getStatus(), job);
            repository.fetch(scheduler, new FetchResultHandler(this));
        }

        /**
         * Keeps the FetchTask that started the pull, so the delegate is read when the result
         * arrives rather than when the pull was scheduled.
         */
        class FetchResultHandler implements PreDownloadRepository.FetchCallback<PreDownloadJob> {
            final FetchTask fetchTask;

            FetchResultHandler(FetchTask fetchTask) {
                this.fetchTask = fetchTask;
            }

            /**
             * A failed pull ends the job with FETCH_TASKS_FAIL and records the code. The delegate
             * is not scheduled, so a fetch started by resumeDownload does not go on to download.
             */
            @Override
            public void onFailure(int code) {
                job.setEndReason(EndReason.FETCH_TASKS_FAIL);
                job.setStatus(PreDownloadJobStatus.FOLLOW_END);
                job.setErrorCode(String.valueOf(code));
                notifyJobStatus(job.getStatus(), job);
                DownloadReporter.report("", String.valueOf(code));
            }

            @Override
            public void onSuccess(PreDownloadJob pulledJob) {
                LogUtil.d("", "[onSuccess]: fetchPreDownloadJob: " + pulledJob);
                // A null result returns without any notification, leaving the status at
                // INFO_FETCH_START.
                if (pulledJob == null) {
                    return;
                }
                // The pulled job replaces the current one before stale tasks are cleared, so
                // clearStaleTasks and later callbacks see the new set of packages.
                job = pulledJob;
                job.setEndReason(EndReason.NONE);
                job.setStatus(PreDownloadJobStatus.INFO_FETCH_END);
                clearStaleTasks(job);
                notifyJobStatus(job.getStatus(), job);
                DownloadReporter.report("", "");
                // In this class, only resumeDownload sets a non-null delegate and startFetch
                // clears it, so a plain fetch ends here.
                if (fetchTask.delegate != null) {
                    scheduler.schedule(fetchTask.delegate);
                }
            }
        }
    }


}
