/*
 * A generic result-or-error callback; RequestBuilder uses it with UpdateResult.
 */
package com.qualator.scriptsync.request;

import com.fenvolin.jalbelor.network.api.IRequestError;

public interface RequestCallback<T> {

    void onSuccess(T result);

    void onError(IRequestError error);
}
