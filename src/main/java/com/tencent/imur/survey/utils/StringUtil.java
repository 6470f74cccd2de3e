/*
 * Small string helpers: an MD5 hex digest, which FileCache uses for cache file names, and a
 * null-or-empty check.
 */
package com.tencent.imur.survey.utils;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {
    private static final String TAG = "StringUtil";
    public static String md5(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so for non-ASCII input the hash depends
            // on that charset.
            byte[] hashBytes = digest.digest(string.getBytes());

            StringBuilder md5String = new StringBuilder();

            for (byte hashByte : hashBytes) {
                // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
                // exactly two lowercase hex digits and the result is 32 characters.
                md5String.append(String.format("%02x", hashByte & 0xff));
            }

            return md5String.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only if the MD5 algorithm is unavailable; callers then receive null.
        return null;
    }
    public static boolean strIsEmpty(String str) {
        try {
            return str == null || str.equals("");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return false;
    }
}
