/*
 * Reads the build env and the log switch from JVM system properties on every call, so a changed
 * property takes effect on the next read.
 */
package com.fenvolin.jalbelor.build;

import android.content.Context;

/**
 * The build's environment, from the settings wd.env (test, sandbox or online; default test) and
 * wd.log (default true).
 */
public final class WDBuild {
    public static final String WD_TEST_ENV = "test";
    public static final String WD_SANDBOX_ENV = "sandbox";
    public static final String WD_ONLINE_ENV = "online";

    private WDBuild() {
    }

    public static String getEnv() {
        return System.getProperty("wd.env", WD_TEST_ENV);
    }

    public static boolean isLogEnabled(Context context) {
        // parseBoolean gives true only for "true" in any case; any other value, such as "yes",
        // turns logging off.
        return Boolean.parseBoolean(System.getProperty("wd.log", "true"));
    }
}
