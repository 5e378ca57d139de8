/*
 * Keeps one process-wide context, which init must set before getContext or getCacheDir is used.
 * getCacheDir builds a per-app-id dir under that context's files dir and creates it.
 */
package com.qualator.scriptsync;

import android.content.Context;

import java.io.File;

/**
 * Holds the application context of the SDK and names its cache dirs.
 */
public class SyncContextHolder {

    private static final SyncContextHolder INSTANCE = new SyncContextHolder();

    private volatile Context context;

    public static SyncContextHolder getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Only the application context is kept, not the one passed in, so the holder never keeps a
        // shorter-lived context alive.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /**
     * The dir of one app id under the app's files dir: files/scriptsync/&lt;appId&gt;.
     */
    public String getCacheDir(String appId) {
        File dir = new File(context.getFilesDir(), "scriptsync" + File.separator + appId);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
