package security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the HttpDns key and runs the request/answer cipher with it: AES-GCM under the key's
 * SHA-256, a random 12-byte nonce in front (pure Java).
 */
public final class SecureStorage {
    private static volatile String sKey;

    public static void writeConfig(String key) {
        sKey = key;
    }

    public static String readConfig() {
        return sKey;
    }

    /**
     * Mode 1 encrypts, 0 decrypts. Null when there is no key or the data does not open with it.
     */
    public static byte[] crypt(byte[] data, int mode) {
        return crypt(sKey, data, mode);
    }

    // The same under a given key (the stub server keeps its own).
    public static byte[] crypt(String keyText, byte[] data, int mode) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            if (mode == 1) {
                byte[] nonce = new byte[12];
                new SecureRandom().nextBytes(nonce);
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, new GCMParameterSpec(128, nonce));
                byte[] sealed = cipher.doFinal(data);
                byte[] out = Arrays.copyOf(nonce, 12 + sealed.length);
                System.arraycopy(sealed, 0, out, 12, sealed.length);
                return out;
            }
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(128, data, 0, 12));
            return cipher.doFinal(data, 12, data.length - 12);
        } catch (Exception e) {
            return null;
        }
    }
}
