package codec;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import security.SecureStorage;

import java.nio.charset.Charset;

/**
 * Decrypt/encrypt data
 */
public final class CipherUtil {

    /**
     * Decrypt
     *
     * @param content  String to be decrypted.
     * @param password Password.
     * @return Decrypted String.
     */
    public static String decrypt(final String content, final String password) {
        // Input parameters check
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(password)) {
            return "";
        }

        String decrypted;
        try {
            byte[] contentBytes = NetUtil.toBytes(content);
            // mode 0: decrypt
            byte[] decryptedBytes = SecureStorage.crypt(contentBytes, 0);
            if (decryptedBytes != null) {
                decrypted = new String(decryptedBytes, Charset.forName("UTF-8"));
            } else {
                decrypted = "";
            }
        } catch (Exception e) {
            // Do nothing.
            decrypted = "";
        }

        return decrypted;
    }

    /**
     * Encrypt
     *
     * @param content  String to be Encrypt.
     * @param password Password.
     * @return Encrypted String.
     */
    @SuppressLint("TrulyRandom")
    public static String encrypt(final String content, final String password) {
        // Input parameters check.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(password)) {
            return "";
        }

        String encrypted;
        try {
            // mode 1: encrypt
            byte[] encryptedBytes = SecureStorage.crypt(content.getBytes("utf-8"), 1);
            encrypted = NetUtil.toHex(encryptedBytes);
        } catch (Exception e) {
            // Do nothing.
            encrypted = "";
        }
        return encrypted;
    }

}
