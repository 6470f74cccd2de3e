/*
 * Checks that CipherUtil returns the original string when decrypting under the key it encrypted
 * with. It also checks that it returns an empty string for another key or for input that is not a
 * sealed value.
 */
package codec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import security.SecureStorage;

@RunWith(RobolectricTestRunner.class)
public class CipherUtilTest {
    @Test
    public void roundTripsUnderTheKeyOnly() {
        SecureStorage.writeConfig("k1");
        String sealed = CipherUtil.encrypt("svc.test", "k1");
        assertEquals("svc.test", CipherUtil.decrypt(sealed, "k1"));
        // The stored key is switched as well, so the failing decrypt does not depend on which key
        // source CipherUtil reads.
        SecureStorage.writeConfig("k2");
        assertEquals("", CipherUtil.decrypt(sealed, "k2"));
        assertEquals("", CipherUtil.decrypt("zz", "k2"));
    }
}
