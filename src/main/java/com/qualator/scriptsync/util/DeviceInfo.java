/*
 * Static lookups of the device maker and model from Build, and of the host app's version name from
 * the package manager through SyncContextHolder's context.
 */
package com.qualator.scriptsync.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.qualator.scriptsync.SyncContextHolder;

/**
 * Device and host app facts sent with the update request.
 */
public class DeviceInfo {

    /**
     * The version name of the host app; "" when unknown.
     */
    public static String getVersionName() {
        // Needs SyncContextHolder.init first. A missing package and a null versionName both give
        // an empty string.
        Context context = SyncContextHolder.getInstance().getContext();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
