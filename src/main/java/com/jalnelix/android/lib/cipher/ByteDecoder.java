// Stand-in: decodes nothing. The code's hidden strings are not decoded in this project, so
// decode(String, int) always gives an empty byte array, and StringDecryptor gives "".
package com.jalnelix.android.lib.cipher;

/**
 * Stand-in for the decoder of hidden strings; see the comment at the top.
 */
public final class ByteDecoder {
    /**
     * Ignores both arguments and returns a fresh empty array on every call, so callers always get
     * zero bytes.
     */
    public static byte[] decode(String text, int flags) {
        return new byte[0];
    }
}
