/*
 * Optional bridge to a crash-reporting library reached only through reflection, so a missing
 * library just disables reporting. isAvailable looks up the library class and sets enabled; every
 * other method returns at once while enabled is false, so nothing is reported before init
 * succeeds. Each reflective call catches any Throwable and only logs it.
 */
package com.belmeno.mgpa.bgdownload.proxy;

import android.app.Application;
import android.content.Context;

import com.belmeno.mgpa.bgdownload.report.DownloadReporter;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.Reflect;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;

public class CrashSightProxy {
    private static Class<?> crashReportClass;
    private static boolean enabled;

    /**
     * Renders a throwable's stack trace into a string, or an empty string if printing fails. Both
     * writers are closed in finally, and close errors are ignored.
     */
    private static String stackTraceOf(Throwable throwable) {
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        String stackTrace;
        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            stackTrace = stringWriter.toString();
        } catch (Exception e) {
            stackTrace = "";
        } finally {
            try {
                if (null != stringWriter) {
                    stringWriter.close();
                }
                if (null != printWriter) {
                    printWriter.close();
                }
            } catch (Exception e) {
                // ignored
            }
        }
        return stackTrace;
    }

    /**
     * Passes each entry that DownloadReporter puts into the map to the library as user data.
     */
    private static void reportUserData(Application application) {
        if (!enabled) {
            return;
        }
        HashMap<String, String> userData = new HashMap<>();
        DownloadReporter.fillUserData(userData);

        Iterator<String> keys = userData.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            putUserData(application, key, userData.get(key));
        }
    }

    /**
     * Order matters here: the server address is set before initCrashReport, and user data is
     * pushed only after initialisation. Any Throwable is logged and swallowed.
     */
    public static void init(Application application, boolean debug) {
        if (!isAvailable()) {
            LogUtil.w("MGPA-CSProxy", "CrashInsight is not invalid.");
            return;
        }

        try {
            setServerUrl("https://android.crashsight.qq.com/rqd/pb/async");
            initCrashReport(application, "YOUR_CRASHSIGHT_APP_ID", debug);
            reportUserData(application);
        } catch (Throwable t) {
            LogUtil.d("MGPA-CSProxy", "use CrashInsight error.");
            t.printStackTrace();
        }
    }

    public static void putUserData(Context context, String key, String value) {
        if (!enabled) {
            return;
        }

        try {
            Reflect.onClass(crashReportClass).call("putUserData", context, key, value);
        } catch (Throwable t) {
            LogUtil.d("MGPA-CSProxy", "use CrashInsight putUserData error.");
        }
    }

    public static void initCrashReport(Context context, String appId, boolean isUserDebugMode) {
        if (!enabled) {
            return;
        }

        try {
            Reflect.onClass(crashReportClass).call("initCrashReport", context, appId, isUserDebugMode);
        } catch (Throwable t) {
            LogUtil.d("MGPA-CSProxy", "use CrashInsight initCrashReport error.");
        }
    }

    public static void setServerUrl(String serverUrl) {
        if (!enabled) {
            return;
        }

        try {
            Reflect.onClass(crashReportClass).call("setServerUrl", serverUrl);
        } catch (Throwable t) {
            LogUtil.d("MGPA-CSProxy", "use CrashInsight setServerUrl error.");
        }
    }

    /**
     * Caches success in enabled; a failed lookup records nothing, so each later init call tries
     * the lookup again.
     */
    private static boolean isAvailable() {
        if (enabled) {
            return true;
        }

        try {
            crashReportClass = (Class<?>) Reflect.onClass("com.uqm.crashsight.crashreport.CrashReport").get();
            if (crashReportClass != null) {
                enabled = true;
                return true;
            }
            LogUtil.e("MGPA-CSProxy", "check CrashInsight error, please check the crashinsight version!.");
        } catch (Throwable t) {
            LogUtil.w("MGPA-CSProxy", "check CrashInsight exception, maybe the app haven't intergrated it!.");
        }
        return false;
    }

    /**
     * Passes the cause, the localized message and the full stack trace text; does nothing when the
     * library class was not found.
     */
    public static void postException(Throwable t) {
        if (!enabled) {
            return;
        }
        try {
            Reflect.onClass(crashReportClass).call("postException", 4, t.getCause(), t.getLocalizedMessage(), stackTraceOf(t));
        } catch (Throwable thr) {
            LogUtil.d("MGPA-CSProxy", "use CrashInsight postException error.");
        }
    }
}
