/*
 * Five independent static checks, each returning true on the first sign found: emulator build
 * properties, a listed hook class loadable through the system class loader, a non-owner Android
 * user, an su file at a listed path, and an installed package from a fixed list. Only
 * isInstalledWarningApp uses its Context.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.io.File;

/**
 * The five device checks behind the context's "feature" flags.
 */
public class ThorDetector {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/su", "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};
    private static final String[] HOOK_CLASSES = {"de.robv.android.xposed.XposedBridge",
            "com.saurik.substrate.MS"};
    private static final String[] WARNING_APPS = {"de.robv.android.xposed.installer",
            "com.topjohnwu.magisk", "com.saurik.substrate", "com.chelpus.lackypatch"};

    /**
     * An emulator build: generic fingerprint, emulator hardware or SDK model.
     */
    public static boolean isEmulator(Context context) {
        // Null build fields become "", so startsWith and contains cannot throw.
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || model.contains("Android SDK built for");
    }

    /**
     * A hook framework is loaded in this process.
     */
    public static boolean isHook(Context context) {
        for (String name : HOOK_CLASSES) {
            try {
                // initialize=false loads the class without running its static initializer; any
                // Throwable counts as the class being absent.
                Class.forName(name, false, ClassLoader.getSystemClassLoader());
                return true;
            } catch (Throwable e) {
                // not present
            }
        }
        return false;
    }

    /**
     * The app runs as a cloned copy, in a user other than the device owner.
     */
    public static boolean isParallel(Context context) {
        // Android gives each user a uid range of 100000, so uid/100000 is the user id, e.g. uid
        // 1010123 gives 10 (true) and 10123 gives 0 (false).
        return Process.myUid() / 100000 != 0;
    }

    /**
     * An su binary is on the device.
     */
    public static boolean isRoot(Context context) {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /**
     * A hooking, rooting or patching app is installed.
     */
    public static boolean isInstalledWarningApp(Context context) {
        if (context == null) return false;
        PackageManager pm = context.getPackageManager();
        for (String name : WARNING_APPS) {
            try {
                // getPackageInfo throws for an absent package, so reaching the return means the
                // package is installed.
                pm.getPackageInfo(name, 0);
                return true;
            } catch (Throwable e) {
                // not installed
            }
        }
        return false;
    }
}
