/*
 * Read-only view of a failed request. isApiError separates an API status failure from a transport
 * failure.
 */
package com.fenvolin.jalbelor.network.api;

/**
 * A failed request: an HTTP or I/O failure, or a reply whose status code is not zero.
 */
public interface IRequestError {
    int getApiErrorCode();

    String getErrorMsg();

    String getDescription();

    Object getResult();

    String getALLResult();

    int getHttpErrorCode();

    boolean isApiError();

    int getSubCode();
}
