/*
 * Common contract for report sinks; report returns false on failure.
 */
package report;

import java.util.Map;

public interface Reporter {

    String getName();

    boolean report(final int priority, final String event, final Map<String, String> datas);

}
