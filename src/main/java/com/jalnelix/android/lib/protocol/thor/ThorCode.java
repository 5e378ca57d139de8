/*
 * Positive codes arrive in a reply's status. The negative codes are the library's own errors for a
 * reply it cannot read, and ThorException carries them.
 */
package com.jalnelix.android.lib.protocol.thor;

/**
 * Status codes of Thor replies, and the library's own parse errors.
 */
public final class ThorCode {
    public static final int NEED_LOGIN = 10;
    public static final int NEED_REFRESH_TOKEN = 11;
    public static final int NEED_ACCESS_RIGHT = 12;
    public static final int NEED_REAL_CERTIFY = 20;

    /** The reply has no status/result pair. */
    public static final int PARSE_ERROR_PARSE_TUPLE = -101;
    /** The status cannot be read. */
    public static final int PARSE_ERROR_PARSE_STATUS = -102;
}
