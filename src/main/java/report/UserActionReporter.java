/*
 * Reporter "b": forwards the event and its data to UserActionInvoker with fixed foreground,
 * success and time arguments, ignoring priority.
 */
package report;

import java.util.Map;

final class UserActionReporter extends ReporterBase {

    private final static String NAME = "b";

    @Override
    boolean doReport(int priority, String event, Map<String, String> datas) {
        return UserActionInvoker.invokeOnUserAction(event, true, 0L, -1L, datas, true);
    }

    @Override
    public String getName() {
        return UserActionReporter.NAME;
    }

}
