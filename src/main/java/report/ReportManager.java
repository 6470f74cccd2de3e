/*
 * Sends one event to each reporter whose bit is set in type, found through ReporterRegistry. It
 * logs the name of any reporter whose report returns false, and such failures do not stop the
 * later reporters.
 */
package report;

import com.tencent.gcloud.httpdns.base.log.DnsLog;

import java.util.List;
import java.util.Map;

public final class ReportManager {

    public static void report(final int type, final int priority, final String event, final Map<String, String> datas) {
        ReportManager.reportTo(ReporterRegistry.getReporters(type), priority, event, datas);
    }

    private static void reportTo(final List<Reporter> reporters, final int priority, final String event, final Map<String, String> datas) {
        for (Reporter reporter : reporters) {
            if (!reporter.report(priority, event, datas)) {
                DnsLog.d("%s report failed", reporter.getName());
            }
        }
    }


}
