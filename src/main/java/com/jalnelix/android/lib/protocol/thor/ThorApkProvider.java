/*
 * One lookup from a package name and an apk name to a file path.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;

/**
 * Gives the full path of a bundled apk.
 */
public interface ThorApkProvider {
    String apkPath(Context context, String pkgName, String apkName);
}
