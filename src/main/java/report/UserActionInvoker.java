/*
 * Calls a static onUserAction method, through reflection, on a class looked up by name when this
 * class loads. It first tries a seven-parameter form with a trailing true and, if that throws,
 * falls back to a six-parameter form. The method it finds is cached in a static field for later
 * calls. If the class is absent, every call returns false.
 */
package report;

import com.tencent.gcloud.httpdns.base.log.DnsLog;

import java.lang.reflect.Method;
import java.util.Map;

final class UserActionInvoker {

    private static Class<?> userActionClass = null;
    private static Method onUserActionMethod = null;

    static {
        try {
            // A missing class leaves userActionClass null, which makes invokeOnUserAction return
            // false at once.
            userActionClass = Class.forName("com.tencent.beacon.event.UserAction");
        } catch (Exception e) {
            DnsLog.d("Can not find UserAction class");
            userActionClass = null;
        }
    }

    public static boolean invokeOnUserAction(final String eventName, final boolean isAppFore,
                                             final long timeMs, final long totalTimeMs,
                                             final Map<String, String> params, final boolean isSucceed) {
        if (null == userActionClass) {
            return false;
        }
        try {
            if (null == onUserActionMethod) {
                onUserActionMethod = userActionClass.getMethod("onUserAction",
                        String.class,
                        boolean.class,
                        long.class,
                        long.class,
                        Map.class,
                        boolean.class,
                        boolean.class);
            }
            // The null receiver invokes the method as a static one, and the returned Boolean is
            // unboxed into the result.
            return (Boolean)onUserActionMethod.invoke(null, eventName, isAppFore, timeMs, totalTimeMs, params, isSucceed, true);
        } catch (Exception e) {
            // 回退到6参数接口
            try {
                // The lookup runs only when nothing is cached. Once the six-parameter form is
                // cached, later calls fail the seven-argument invoke above and then reach this
                // invoke.
                if (null == onUserActionMethod) {
                    onUserActionMethod = userActionClass.getMethod("onUserAction",
                            String.class,
                            boolean.class,
                            long.class,
                            long.class,
                            Map.class,
                            boolean.class);
                }
                return (Boolean)onUserActionMethod.invoke(null, eventName, isAppFore, timeMs, totalTimeMs, params, isSucceed);
            } catch (Exception e2) {
                DnsLog.w(e2, "Call UserAction.onUserAction() failed");
                return false;
            }
        }
    }

}
