/*
 * An Engine that passes each download straight to ApiExecManager's asyncThorDownloadRequest, with
 * the url, target path and callback unchanged.
 */
package com.qualator.scriptsync.engine;

import com.fenvolin.jalbelor.network.ApiExecManager;
import com.fenvolin.jalbelor.network.Callback;

/**
 * Downloads through the app's network layer.
 */
public class DefaultEngine implements Engine {

    @Override
    public void download(String url, String cachePath, Callback.DownloadCallback callback) {
        ApiExecManager.getInstance().asyncThorDownloadRequest(url, cachePath, callback);
    }
}
