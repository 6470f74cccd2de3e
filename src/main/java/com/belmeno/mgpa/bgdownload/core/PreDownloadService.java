/*
 * Bound Android service that exposes pre-download control to other processes through a binder stub
 * and relays job events back to them. Clients register one callback per calling uid, and the
 * binder calls for start, pause, delete and file info become BgPreDownloadManager calls. The
 * service also listens to job status changes and turns them into onStart, onPause, onComplete,
 * onFail and onFileInfo events with small JSON payloads. Two flags carry context from a binder
 * call to a later job event: a client-initiated pause and a pending file-info request. The service
 * stops itself when its last binding is released, and a broadcast can ask it to pause and announce
 * onUnbind.
 */
package com.belmeno.mgpa.bgdownload.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.mgpa.bgdownload.CtrlRole;
import com.belmeno.mgpa.bgdownload.EndReason;
import com.belmeno.mgpa.bgdownload.IPreDownloadJobListener;
import com.belmeno.mgpa.bgdownload.Keep;
import com.belmeno.mgpa.bgdownload.PreDownloadConfig;
import com.belmeno.mgpa.bgdownload.PreDownloadJobInfo;
import com.belmeno.mgpa.bgdownload.PreDownloadJobStatus;
import com.belmeno.mgpa.bgdownload.util.DeviceInfo;
import com.belmeno.mgpa.bgdownload.proxy.CrashSightProxy;
import com.belmeno.mgpa.bgdownload.report.DownloadReporter;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;
import com.belmeno.tgpa.bgdownload.IBgPreDownloadServer;
import com.belmeno.tgpa.bgdownload.IPreDownloadCallback;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预下载业务实现
 */
@Keep
public class PreDownloadService extends Service implements IPreDownloadJobListener {

    private static final String TAG = "TGPA-PreDownloadService";

    public static final int SERVICE_VERSION = 1;

    public static final String ACTION_CLOSE_PRE_DOWNLOAD = "intent.ACTION_CLOSE_PRE_DOWNLOAD";

    /** 回调事件 key */
    public static final String KEY_ON_START = "onStart";
    public static final String KEY_ON_FAIL = "onFail";
    public static final String KEY_ON_PAUSE = "onPause";
    public static final String KEY_ON_COMPLETE = "onComplete";
    public static final String KEY_ON_FILE_INFO = "onFileInfo"; // 获取所有预下载任务内容的结果
    public static final String KEY_ON_UNBIND = "onUnbind";

    /** 启动下载时参数 key */
    public static final String KEY_CAN_DOWNLOAD_MOBILE = "canDownloadMobile";

    /** 回调结果中的状态 key */
    public static final String KEY_STATE = "state";
    /** onPause 回调的 value */
    public static final String VALUE_PAUSE_BY_CLIENT = "1";
    public static final String VALUE_PAUSE_BY_SERVER = "2";

    /** onComplete 回调的 value */
    public static final String VALUE_COMPLETE_NORMAL = "1";
    public static final String VALUE_COMPLETE_WITHOUT_TASKS = "2";

    /** onFail 回调的 key */
    public static final String KEY_ERROR_CODE = "errorCode";
    /** onFail 回调的 value */
    public static final String VALUE_ERROR_CONFIG = "1";
    public static final String VALUE_ERROR_NO_SPACE = "2";
    public static final String VALUE_ERROR_RETRY = "3";
    public static final String VALUE_ERROR_NO_WIFI = "4";
    public static final String VALUE_ERROR_NO_ALLOW = "5";
    public static final String VALUE_ERROR_DOWNLOAD_FAIL = "6";

    public static final String KEY_DELAY_SECONDS = "delaySeconds";

    private BinderStub mImpl;
    /**
     * Incremented in each onBind and decremented in each onUnbind; reaching zero triggers
     * stopSelf.
     */
    private final AtomicInteger mBindNum = new AtomicInteger(0); // 此service绑定的进程个数
    /**
     * Keyed by the caller's uid, so each uid holds at most one callback and registering again
     * replaces it. The map is created in onCreate, and every binder method depends on it existing.
     */
    private ConcurrentHashMap<Integer, IPreDownloadCallback> mClients; // 绑定服务的进程client
    /**
     * Set by pausePreDownload and consumed by the next DOWNLOAD_PAUSE event, which then reports a
     * pause by the client instead of by the server.
     */
    private boolean mIsPauseFromOuter;
    /**
     * Set when file info is requested before the tasks are fetched; cleared when the answer is
     * sent on INFO_FETCH_END or on a fetch or download failure.
     */
    private boolean mIsNotifyTaskInfo;

    /**
     * Sends one event to every registered client. An empty key sends nothing, which is how unknown
     * end reasons stay silent. Each client call is wrapped on its own, so a callback that throws
     * does not stop delivery to the other clients.
     */
    private void notifyPreDownloadCallback(String key, String value) {
        LogUtil.d(TAG, "[notifyPreDownloadCallback]: key: " + key + " value: " + value);
        if (StringUtil.isEmpty(key)) {
            return;
        }
        final Iterator<Integer> iterator = mClients.keySet().iterator();
        while (iterator.hasNext()) {
            int clientUid = iterator.next();
            try {
                IPreDownloadCallback preDownloadCallback = mClients.get(clientUid);
                if (preDownloadCallback != null) {
                    preDownloadCallback.onEvent(key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "notify client error.");
            }
        }
    }

    class BinderStub extends IBgPreDownloadServer.Stub {

        /**
         * Builds a config with the ROM role from the client's JSON. An empty string yields mobile
         * download off, a speed of zero, an empty token and no WiFi auto-resume. Malformed JSON is
         * caught and returns null, which startPreDownload reports as a config error.
         */
        public PreDownloadConfig parseConfig(String configStr) {
            try {
                boolean canDownloadMobile = false;
                long limitedSpeed = 0;
                String token = "";
                boolean isAutoResumeByWifi = false;
                if (!StringUtil.isEmpty(configStr)) {
                    JSONObject jsonObj = new JSONObject(configStr);
                    canDownloadMobile = jsonObj.optBoolean(KEY_CAN_DOWNLOAD_MOBILE);
                    limitedSpeed = jsonObj.optInt("limitedSpeed", 0);
                    // A nonzero speed below 100 is raised to 100.
                    if (limitedSpeed > 0 && limitedSpeed < 100) {
                        limitedSpeed = 100;
                    }
                    // Combines the client speed with the manager's current limit: if either is
                    // zero, max picks the other one; otherwise the smaller applies. For example, a
                    // manager limit of 500 and a client value of 50 give 100 after the raise
                    // above, and a manager limit of 0 with a client value of 300 gives 300.
                    long mgpaLimitedSpeed = BgPreDownloadManager.mConfig.getLimitedSpeed();
                    if (mgpaLimitedSpeed == 0 || limitedSpeed == 0) {
                        limitedSpeed = Math.max(mgpaLimitedSpeed, limitedSpeed);
                    } else {
                        limitedSpeed = Math.min(mgpaLimitedSpeed, limitedSpeed);
                    }
                    token = jsonObj.optString("token", "");
                    isAutoResumeByWifi = jsonObj.optBoolean("isAutoResumeByWiFi", false);
                }
                // 服务端下发的配置以 ROM 控制角色创建
                return new PreDownloadConfig(canDownloadMobile,
                        DeviceInfo.getDownloadPath(),
                        limitedSpeed,
                        token,
                        CtrlRole.ROM,
                        isAutoResumeByWifi);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void startPreDownload(String config) {
            try {
                LogUtil.d(TAG, "[startPreDownload] " + config);
                PreDownloadConfig preDownloadConfig = parseConfig(config);
                // If parsing fails or init refuses the config on priority or path checks, onFail
                // with the config error code goes only to the calling uid's callback, and a caller
                // that never registered gets nothing.
                if (preDownloadConfig == null || !BgPreDownloadManager.getInstance().init(preDownloadConfig)) {
                    IPreDownloadCallback client = mClients.get(Binder.getCallingUid());

                    LogUtil.d(TAG, "[startPreDownload]: parse start download config fail!");
                    startFail(client, VALUE_ERROR_CONFIG);
                    return;
                }

                // On success, the core resumes downloading under the new config.
                BgPreDownloadManager.getInstance().startFollow();
            } catch (Exception e) {
                e.printStackTrace();
                CrashSightProxy.postException(e);
            }

        }

        @Override
        public void pausePreDownload() {
            LogUtil.d(TAG, "[pausePreDownload]");
            try {
                // The flag is set before stop so that the resulting pause event is attributed to
                // the client.
                mIsPauseFromOuter = true;
                BgPreDownloadManager.getInstance().stop();
            } catch (Exception e) {
                CrashSightProxy.postException(e);
            }

        }

        @Override
        public void deletePreDownloadFiles(String[] filenames) {
            LogUtil.d(TAG, "[deletePreDownloadFiles]: " + Arrays.toString(filenames));
            try {
                // A config with no control role is upgraded to ROM in place before deletion, so
                // later init calls are ranked against ROM.
                if (BgPreDownloadManager.mConfig.getCtrlRole() == CtrlRole.NONE) {
                    BgPreDownloadManager.mConfig.setCtrlRole(CtrlRole.ROM);
                }
                BgPreDownloadManager.getInstance().cleanPreDownloadFile(filenames);
            } catch (Exception e) {
                e.printStackTrace();
                CrashSightProxy.postException(e);
            }

        }

        @Override
        public int getVersion() {
            return SERVICE_VERSION;
        }

        @Override
        public void registerPreDownloadEventCallback(IPreDownloadCallback callback) {
            if (callback == null) {
                return;
            }
            try {
                LogUtil.d(TAG, "[registerPreDownloadEventCallback]: register IPreDownloadCallback from uid: " + Binder.getCallingUid());
                mClients.put(Binder.getCallingUid(), callback);
            } catch (Exception e) {
                CrashSightProxy.postException(e);
            }

        }

        @Override
        public void unregisterPreDownloadEventCallback() {
            LogUtil.d(TAG, "[unregisterPreDownloadEventCallback]: unregister IPreDownloadCallback from uid: " + Binder.getCallingUid());
            mClients.remove(Binder.getCallingUid());
        }

        @Override
        public void getPreDownloadFilesInfo() {
            LogUtil.d(TAG, "[getPreDownloadFilesInfo]");
            try {
                PreDownloadJobInfo jobInfo = BgPreDownloadManager.getInstance().getTasks();
                // Depends on the declaration order of PreDownloadJobStatus: any status at or after
                // INFO_FETCH_END means the task list is ready, and it is sent at once to every
                // client, not only the caller. Otherwise a fetch is started, and the answer waits
                // for the INFO_FETCH_END or failure event.
                if (jobInfo.status.ordinal() >= PreDownloadJobStatus.INFO_FETCH_END.ordinal()) {
                    notifyPreDownloadCallback(KEY_ON_FILE_INFO, BgPreDownloadManager.getInstance().getTasks().jobSummary);
                } else {
                    mIsNotifyTaskInfo = true;
                    BgPreDownloadManager.getInstance().updateTask();
                }
            } catch (Exception e) {
                CrashSightProxy.postException(e);
            }
        }
    }

    /**
     * Sends onFail with a JSON body holding the error code, such as {"errorCode":"1"} for a config
     * error, to the one given callback. An empty code or a null callback sends nothing, and
     * exceptions are only printed.
     */
    public void startFail(IPreDownloadCallback iCallback, String errCode) {
        if (StringUtil.isEmpty(errCode)) {
            return;
        }
        try  {
            JSONObject error = new JSONObject();
            error.put(KEY_ERROR_CODE, errCode);

            String errorMessage = error.toString();

            if (iCallback != null) {
                iCallback.onEvent(KEY_ON_FAIL, errorMessage);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind is counted, but a single BinderStub is created lazily and shared by all
        // clients.
        mBindNum.incrementAndGet();
        LogUtil.d(TAG, "[onBind]: bind service num update to " + mBindNum.get());

        if (mImpl == null) {
            mImpl = new BinderStub();
        }
        DownloadReporter.onServiceBind();

        return mImpl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The client map must exist before any binder call. The service also registers itself as
        // job listener here and unregisters in onDestroy.
        mClients = new ConcurrentHashMap<>();
        AppUtil.init(this);
        BgPreDownloadManager.getInstance().registerDownloadStatusListener(this);
        registerMainProcessReceiver();
        DeviceInfo.init();
        CrashSightProxy.init(getApplication(), false);
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "[onDestroy]: PreDownloadService is destroy.");
        super.onDestroy();
        mClients.clear();
        BgPreDownloadManager.getInstance().unregisterDownloadStatusListener(this);
        if (getApplicationContext() != null) {
            getApplicationContext().unregisterReceiver(mReceiver);
        }

        // 非主进程时退出服务进程
        if (!AppUtil.isMainProcess()) {
            System.exit(0);
        }
    }

    private void registerMainProcessReceiver() {
        if (getApplicationContext() != null) {
            getApplicationContext().
                    registerReceiver(mReceiver, new IntentFilter(ACTION_CLOSE_PRE_DOWNLOAD));
        }
    }

    /**
     * 接收关闭预下载的广播
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "[onReceive]: prepare to exit.");
            // Acts only once a binder has been handed out. The job is asked to pause, and one
            // second later every client gets onUnbind with an empty value. new Handler() posts to
            // the looper of the thread running onReceive.
            if (mImpl != null) {
                BgPreDownloadManager.getInstance().stop(); // 停止预下载

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyPreDownloadCallback(KEY_ON_UNBIND, ""); // 通知上游进程预下载准备退出
                    }
                }, 1000); // 延时 1s 通知
            }
        }
    };

    @Override
    public boolean onUnbind(Intent intent) {
        // The service stops only when the last bound connection is released.
        if (mBindNum.decrementAndGet() == 0) {
            LogUtil.d(TAG, "[onUnbind]: no one bind service, stop self.");
            stopSelf(); // 没有client绑定时，停止service
        }

        return super.onUnbind(intent);
    }

    @Override
    public void onPreDownloadFileStatusChange(PreDownloadPkg.DownloadStatus status,
            PreDownloadJobInfo.PreDownloadPkgInfo info) {
    }

    @Override
    public void onPreDownloadJobStatusChange(PreDownloadJobStatus status, PreDownloadJobInfo jobInfo) {
        // A null status or null job info is ignored; exceptions from handling are printed and
        // posted to crash reporting.
        if (status == null || jobInfo == null) {
            return;
        }
        LogUtil.d(TAG, "[onPreDownloadJobStatusChange]: " + status + " " + jobInfo.endReason);
        try {
            switch (status) {
                case DOWNLOAD_START:
                    processJobStartStatus(jobInfo);
                    break;
                case DOWNLOAD_PAUSE:
                    processJobPauseStatus();
                    break;
                case FOLLOW_END:
                    processJobEndStatus(jobInfo);
                    break;
                case INFO_FETCH_END:
                    // Answers a pending file-info request once the task list arrives.
                    if (mIsNotifyTaskInfo) {
                        mIsNotifyTaskInfo = false;
                        notifyPreDownloadCallback(KEY_ON_FILE_INFO, jobInfo.jobSummary);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashSightProxy.postException(e);
        }

    }

    private void processJobStartStatus(PreDownloadJobInfo jobInfo) {
        notifyPreDownloadCallback(KEY_ON_START, jobInfo.jobSummary);
    }

    private void processJobPauseStatus() throws JSONException {
        JSONObject jobPauseReason = new JSONObject();
        // Consumes the client-pause flag, so only the first pause after pausePreDownload is
        // reported as caused by the client.
        if (mIsPauseFromOuter) {
            jobPauseReason.put(KEY_STATE, VALUE_PAUSE_BY_CLIENT);
            mIsPauseFromOuter = false;
        } else {
            jobPauseReason.put(KEY_STATE, VALUE_PAUSE_BY_SERVER);
        }
        notifyPreDownloadCallback(KEY_ON_PAUSE, jobPauseReason.toString());
    }

    /**
     * 根据任务结束原因回调 onComplete 或 onFail，未知原因不回调。
     */
    private void processJobEndStatus(PreDownloadJobInfo jobInfo) throws JSONException {
        final JSONObject jobEndReason = new JSONObject();
        // Maps end reasons to events. NO_TASKS sends onComplete with {"state":"2"}, and
        // DELAY_RETRY sends onFail with error code 3 plus delaySeconds from the job info. Reasons
        // not listed set the key to empty, so notifyPreDownloadCallback drops the event.
        String key = KEY_ON_FAIL; // 默认为fail状态，switch case中根据每种情况具体考虑
        EndReason endReason = jobInfo.endReason;
        switch (endReason) {
            case DOWNLOAD_COMPLETE:
                jobEndReason.put(KEY_STATE, VALUE_COMPLETE_NORMAL);
                key = KEY_ON_COMPLETE;
                break;
            case NO_TASKS:
                jobEndReason.put(KEY_STATE, VALUE_COMPLETE_WITHOUT_TASKS); // 没有任务，也是一种服务完成状态
                key = KEY_ON_COMPLETE;
                break;
            case DELAY_RETRY:
                jobEndReason.put(KEY_ERROR_CODE, VALUE_ERROR_RETRY);
                jobEndReason.put(KEY_DELAY_SECONDS, jobInfo.retryDelaySeconds);
                break;
            case NO_SPACE:
                jobEndReason.put(KEY_ERROR_CODE, VALUE_ERROR_NO_SPACE);
                break;
            case INCORRECT_NETWORK:
                jobEndReason.put(KEY_ERROR_CODE, VALUE_ERROR_NO_WIFI);
                break;
            case NO_ALLOW:
                jobEndReason.put(KEY_ERROR_CODE, VALUE_ERROR_NO_ALLOW);
                break;
            case FETCH_TASKS_FAIL:
            case DOWNLOAD_ERROR:
                jobEndReason.put(KEY_ERROR_CODE, VALUE_ERROR_DOWNLOAD_FAIL);
                // A pending file-info request is answered with the summary available at failure,
                // before the onFail event goes out.
                if (mIsNotifyTaskInfo) {
                    mIsNotifyTaskInfo = false;
                    notifyPreDownloadCallback(KEY_ON_FILE_INFO, jobInfo.jobSummary);
                }
                break;
            default:
                key = "";
                break;
        }

        notifyPreDownloadCallback(key, jobEndReason.toString());
    }
}
