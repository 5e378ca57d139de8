// Stand-in for the security library's data cipher (not served by any registry): AES/CBC with a key
// made from the SHA-256 digest of the kid; the random IV leads the encrypted bytes.
package com.geili.fenvolin.util;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SafeUtil {
    private static final int IV_LENGTH = 16;

    private SafeUtil() {
    }

    /** Returns IV + ciphertext, or null on failure. The context is not used. */
    public static byte[] encryptData(Context context, byte[] data, String kid) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, kid, iv).doFinal(data);
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** Reverses encryptData with the same kid, or returns null on failure. */
    public static byte[] decryptData(Context context, byte[] data, String kid) {
        try {
            byte[] iv = Arrays.copyOf(data, IV_LENGTH);
            return cipher(Cipher.DECRYPT_MODE, kid, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String kid, byte[] iv) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(kid.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
