/*
 * Returns false for an empty event name or a null data map before delegating to a subclass's
 * doReport, so subclasses can assume both are present.
 */
package report;

import android.text.TextUtils;

import java.util.Map;

abstract class ReporterBase implements Reporter {

    @Override
    public boolean report(final int priority, final String event, final Map<String, String> datas) {
        if (TextUtils.isEmpty(event)) {
            return false;
        }
        if (null == datas) {
            return false;
        }
        return doReport(priority, event, datas);
    }

    abstract boolean doReport(final int priority, final String event, final Map<String, String> datas);

}
