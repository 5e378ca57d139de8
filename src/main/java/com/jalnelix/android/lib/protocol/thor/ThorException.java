/*
 * Checked exception whose message is "thor error " plus the code, e.g. -101 gives "thor error
 * -101"; getCode returns the number.
 */
package com.jalnelix.android.lib.protocol.thor;

/**
 * A Thor failure with its ThorCode.
 */
public class ThorException extends Exception {
    private final int code;

    public ThorException(int code) {
        super("thor error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
