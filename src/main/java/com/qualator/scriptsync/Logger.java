/*
 * Sends SDK messages to android.util.Log only while logEnabled is set. Plain messages go to Log.d,
 * and errors, with or without a Throwable, go to Log.e.
 */
package com.qualator.scriptsync;

import android.util.Log;

/**
 * Log of the SDK onto android.util.Log; silent unless logEnabled.
 */
public class Logger {

    /**
     * Volatile, so switching it on one thread takes effect for logging on every other thread.
     */
    public static volatile boolean logEnabled = false;

    public static void log(String tag, String msg) {
        if (logEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void logError(String tag, String msg) {
        if (logEnabled) {
            Log.e(tag, msg);
        }
    }

    public static void logException(String tag, String msg, Throwable e) {
        if (logEnabled) {
            Log.e(tag, msg, e);
        }
    }

    public static void error(String tag, String msg, Throwable e) {
        logException(tag, msg, e);
    }
}
