// Stand-in for the app's logging library (not served by any registry): writes to android.util.Log.
package com.fenvolin.lib.log;

import android.util.Log;

import java.util.Arrays;

public class Logger {
    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    public void e(String msg) {
        Log.e(tag, msg);
    }

    public void e(String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public void i(String msg) {
        Log.i(tag, msg);
    }

    public void d(String msg) {
        Log.d(tag, msg);
    }

    /** An event of a module with key/value pairs. */
    public void eu(String module, String event, Object... keyValues) {
        Log.e(tag, module + " " + event + " " + Arrays.toString(keyValues));
    }

    /** A module's event data, as debug. */
    public void df(String module, String event, Object data) {
        Log.d(tag, module + " " + event + " " + data);
    }

    /** A module's event data, as error. */
    public void ef(String module, String event, Object data) {
        Log.e(tag, module + " " + event + " " + data);
    }
}
