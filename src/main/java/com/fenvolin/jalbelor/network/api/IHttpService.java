package com.fenvolin.jalbelor.network.api;

import com.fenvolin.android.kdnetworkadapter.exception.SyncRequestException;
import com.fenvolin.jalbelor.network.Callback;
import com.fenvolin.jalbelor.network.CancelableEntity;
import com.fenvolin.jalbelor.network.RequestParams;

/**
 * Plain API requests.
 */
public interface IHttpService {
    /**
     * Calls the callback on a background thread.
     */
    <T> CancelableEntity post(RequestParams params, Callback.CommonCallback<T> callback);

    /**
     * Calls the callback on the main looper.
     */
    <T> CancelableEntity postUI(RequestParams params, Callback.CommonCallback<T> callback);

    /**
     * Sends on the calling thread and returns the reply parsed into responseType.
     */
    <T> T postSync(RequestParams params, Class<T> responseType) throws SyncRequestException;
}
