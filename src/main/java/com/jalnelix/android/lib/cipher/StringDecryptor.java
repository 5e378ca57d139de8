/*
 * Reverses repeating-key XOR: ByteDecoder turns the text into bytes, xor changes them in place,
 * and the result is read back as UTF-8 text.
 */
package com.jalnelix.android.lib.cipher;

import java.io.UnsupportedEncodingException;

/**
 * Decodes a string and XORs its bytes with a repeating key.
 */
public final class StringDecryptor {
    public static String decrypt(String cipherText, String key) {
        String result = null;
        try {
            result = new String(xor(ByteDecoder.decode(cipherText, 2), key), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            result = new String(xor(ByteDecoder.decode(cipherText, 2), key));
        }
        return result;
    }

    private static byte[] xor(byte[] bytes, String key) {
        int offset = 0;
        int length = bytes.length;
        int keyLen = key.length();
        int keyIdx = 0;
        int byteIdx = offset;
        while (byteIdx < length) {
            // Wraps the key index: a three-character key serves bytes with positions 0, 1, 2, 0, 1
            // and so on. An empty key makes charAt throw on the first byte.
            keyIdx = keyIdx >= keyLen ? 0 : keyIdx;
            bytes[byteIdx] = (byte) (bytes[byteIdx] ^ key.charAt(keyIdx));
            keyIdx++;
            byteIdx++;
        }
        return bytes;
    }

}
