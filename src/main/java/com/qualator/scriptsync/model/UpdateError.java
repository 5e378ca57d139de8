/*
 * Wraps a request error from the network layer and reads every value from it on demand; a null
 * error passed in makes each getter throw NullPointerException.
 */
package com.qualator.scriptsync.model;

import com.fenvolin.jalbelor.network.api.IRequestError;

public class UpdateError {

    IRequestError responseError;

    public UpdateError(IRequestError responseError) {
        this.responseError = responseError;
    }

    /**
     * Returns the same value as getHttpErrorCode. Likewise, all three message getters return the
     * same getErrorMsg text.
     */
    public int getErrorCode() {
        return responseError.getHttpErrorCode();
    }

    public int getProxyErrorCode() {
        return responseError.getApiErrorCode();
    }

    public int getHttpErrorCode() {
        return responseError.getHttpErrorCode();
    }

    public boolean isProxyError() {
        return responseError.isApiError();
    }

    public String getErrorMessage() {
        return responseError.getErrorMsg();
    }

    public String getProxyErrorMessage() {
        return responseError.getErrorMsg();
    }

    public String getHttpErrorMessage() {
        return responseError.getErrorMsg();
    }

}
