/*
 * Maps report type bits to one reporter each: bit 1 to UserActionReporter and bit 2 to
 * HttpReporter.
 */
package report;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ReporterRegistry {

    // report type bits: 1 = UserAction, 2 = HTTP
    private static final int[] REPORT_TYPES = new int[]{
            1,
            2,
    };

    private static final SparseArray<Reporter> reporters = new SparseArray<Reporter>(2);

    static {
        reporters.put(1, new UserActionReporter());
        reporters.put(2, new HttpReporter());
    }

    public static List<Reporter> getReporters(final int type) {
        List<Reporter> result = null;
        for (int target : REPORT_TYPES) {
            // The type is a bit mask tested in REPORT_TYPES order. A type of 3 yields both
            // reporters, user action first; 2 yields only HTTP; 0 or 4 yields an immutable empty
            // list.
            if (0 != (target & type)) {
                if (null == result) {
                    result = new ArrayList<Reporter>();
                }
                result.add(reporters.get(target));
            }
        }
        if (null == result) {
            result = Collections.emptyList();
        }
        return result;
    }

}
