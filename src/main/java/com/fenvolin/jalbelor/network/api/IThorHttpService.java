package com.fenvolin.jalbelor.network.api;

import com.fenvolin.android.kdnetworkadapter.exception.SyncRequestException;
import com.fenvolin.jalbelor.network.Callback;
import com.fenvolin.jalbelor.network.thor.ThorParams;

/**
 * Thor requests and file downloads.
 */
public interface IThorHttpService {
    /**
     * Calls the callback on the main looper.
     */
    <T> void post(ThorParams params, Callback.CommonCallback<T> callback);

    <T> T postSync(ThorParams params, Class<T> responseType) throws SyncRequestException;

    /**
     * Writes the file at cachePath; calls the callback on a background thread.
     */
    void downloadRequest(String url, String cachePath, Callback.DownloadCallback callback);
}
