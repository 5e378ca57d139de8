/*
 * Hashes bytes, or UTF-8 text, with MD5 into a 32-character hex string, and concatenates arrays.
 * PatchUtil builds its salted check from these.
 */
package com.qualator.scriptsync.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 as lower-case hex, and byte merging.
 */
public class SecurityUtils {

    public static String MD5FromByteArray(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x on a byte pads to two digits and treats negatives as unsigned, so 10 gives
                // 0a and -1 gives ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String MD5FromString(String text) {
        return MD5FromByteArray(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * first followed by second.
     */
    public static byte[] getMergeBytes(byte[] first, byte[] second) {
        // The lengths add, so 3 bytes and 2 bytes give a 5-byte array; neither input is changed.
        byte[] merged = new byte[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }
}
