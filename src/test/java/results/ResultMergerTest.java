/*
 * Checks how ResultMerger.merge picks addresses from a local result and separate IPv4 and IPv6
 * HTTP DNS answers. The expected strings show three things: the first argument chooses the
 * families (3 both, 1 IPv4 only, 2 IPv6 only); a family's HTTP DNS answer wins unless it is empty;
 * and 0 stands for a family that is left out or has no addresses.
 */
package results;

import static org.junit.Assert.assertEquals;

import impl.HttpDnsResponse;
import ldns.LdnsResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultMergerTest {
    private final LdnsResult ldns = new LdnsResult(new String[]{"10.0.0.2"}, new String[]{"fd00::2"});
    private final HttpDnsResponse none = HttpDnsResponse.getEmptyResponse();
    private final HttpDnsResponse v6 = new HttpDnsResponse(new String[]{"fd00::1"}, 60, null);

    @Test
    public void takesHttpDnsPerFamilyElseLocalForTheStacksFamilies() {
        // An address of the other family in the answer is dropped.
        HttpDnsResponse v4 = new HttpDnsResponse(new String[]{"10.0.0.1", "fd00::9", "10.0.0.3"}, 60, null);
        assertEquals("10.0.0.1,10.0.0.3;fd00::1", ResultMerger.merge(3, ldns, v4, v6).toString());
        assertEquals("10.0.0.2;fd00::2", ResultMerger.merge(3, ldns, none, none).toString());
        assertEquals("10.0.0.2;fd00::1", ResultMerger.merge(3, ldns, v6, v6).toString());
        assertEquals("10.0.0.1,10.0.0.3;0", ResultMerger.merge(1, ldns, v4, v6).toString());
        assertEquals("0;fd00::2", ResultMerger.merge(2, ldns, v4, none).toString());
        assertEquals("0;0", ResultMerger.merge(3, LdnsResult.empty(), none, none).toString());
    }
}
