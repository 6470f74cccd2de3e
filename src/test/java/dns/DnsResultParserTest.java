/*
 * Feeds DnsResultParser.parse a null line, an empty line and three malformed lines, always with
 * false as the second argument, and expects HttpDnsResponse.isValid to reject every result.
 */
package dns;

import static org.junit.Assert.assertFalse;

import impl.HttpDnsResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DnsResultParserTest {
    @Test
    public void badLinesGiveNoAnswer() {
        for (String line : new String[]{null, "", "10.0.0.1,soon|192.0.2.9", "not-an-ip,60", ";;,60"}) {
            assertFalse(line, HttpDnsResponse.isValid(DnsResultParser.parse(line, false)));
        }
    }
}
