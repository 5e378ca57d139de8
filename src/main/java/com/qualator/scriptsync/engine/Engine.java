package com.qualator.scriptsync.engine;

import com.fenvolin.jalbelor.network.Callback;

/**
 * Downloads the files of the sync tasks.
 */
public interface Engine {

    /**
     * @param url       what to download
     * @param cachePath the file to download to
     * @param callback  told of the downloaded file or the failure
     */
    void download(String url, String cachePath, Callback.DownloadCallback callback);
}
