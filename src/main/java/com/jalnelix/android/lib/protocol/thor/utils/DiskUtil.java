/*
 * Reads the total size of the data partition through StatFs and returns it as text.
 */
package com.jalnelix.android.lib.protocol.thor.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

/**
 * Size of the data partition.
 */
public class DiskUtil {
    /**
     * Total bytes of the data partition as a decimal string; "" when it cannot be read.
     */
    public static String getDiskSize(Context context) {
        // Any Throwable is printed and becomes "", so callers never see an exception; the Context
        // is not used.
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            return String.valueOf(statFs.getTotalBytes());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }
}
