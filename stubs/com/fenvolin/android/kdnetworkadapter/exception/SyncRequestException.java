// Stand-in for the network adapter library (not served by any registry): the failure of a sync
// request, with its code.
package com.fenvolin.android.kdnetworkadapter.exception;

public class SyncRequestException extends Exception {
    private final int code;

    public SyncRequestException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
