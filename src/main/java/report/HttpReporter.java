/*
 * Reporter named "c" that hands validated events unchanged to SdkReporter.report and returns its
 * result.
 */
package report;

import java.util.Map;

final class HttpReporter extends ReporterBase {

    private static final String NAME = "c";

    @Override
    boolean doReport(int priority, String event, Map<String, String> datas) {
        return SdkReporter.report(priority, event, datas);
    }

    @Override
    public String getName() {
        return HttpReporter.NAME;
    }

}
