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

        String thisDecrypt;
        try {
            byte[] byte_conent = NetUtil.toBytes(content);
            // mode 0: decrypt
            byte[] byte_decrypt = SecureStorage.crypt(byte_conent, 0);
            if (byte_decrypt != null) {
                thisDecrypt = new String(byte_decrypt, Charset.forName("UTF-8"));
            } else {
                thisDecrypt = "";
            }
        } catch (Exception e) {
            // Do nothing.
            thisDecrypt = "";
        }

        return thisDecrypt;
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

        String thisEncrypt;
        try {
            // mode 1: encrypt
            byte[] thisBytes = SecureStorage.crypt(content.getBytes("utf-8"), 1);
            thisEncrypt = NetUtil.toHex(thisBytes);
        } catch (Exception e) {
            // Do nothing.
            thisEncrypt = "";
        }
        return thisEncrypt;
    }

}
