/*
 * Reports total device memory in bytes as text, read from the activity service's MemoryInfo.
 */
package com.jalnelix.android.lib.protocol.thor.utils;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Size of the device memory.
 */
public class MemoryUtil {
    /**
     * Total memory bytes as a decimal string; "" when it cannot be read.
     */
    public static String getMemorySize(Context context) {
        // A null context or a missing service throws inside the try, so any failure is printed and
        // gives "" instead of an exception.
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            return String.valueOf(info.totalMem);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }
}
