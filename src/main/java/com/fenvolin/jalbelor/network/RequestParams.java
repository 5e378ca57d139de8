/*
 * Holds one plain API request: the API name fixed at construction, mutable params and headers
 * maps, and whether to encrypt and with which kid. The transport serializes the params as the JSON
 * body, merges the headers over its defaults and calls getUrl at send time.
 */
package com.fenvolin.jalbelor.network;

import com.qualator.framework.Framework;

import java.util.HashMap;
import java.util.Map;

/**
 * A plain API request: its API name, params, headers and encryption.
 */
public class RequestParams {
    private final String mApi;
    private final Map<String, String> mParams = new HashMap<String, String>();
    private final Map<String, String> mHeaders = new HashMap<String, String>();
    private boolean mShouldEncrypt;
    private String mKid;

    public RequestParams(String api) {
        mApi = api;
    }

    /**
     * Merges into the existing params; a repeated key takes the new value, and null is ignored.
     */
    public void addParams(Map<String, String> params) {
        if (params != null) {
            mParams.putAll(params);
        }
    }

    public void setShouldEncrypt(boolean shouldEncrypt) {
        mShouldEncrypt = shouldEncrypt;
    }

    public boolean isShouldEncrypt() {
        return mShouldEncrypt;
    }

    public void setKid(String kid) {
        mKid = kid;
    }

    public String getKid() {
        return mKid;
    }

    /**
     * The current env's proxy address + "/" + API version + "/" + api.
     */
    public String getUrl() {
        return ApiUrl.getProxyRequestAddress() + "/" + WDHttpUtils.getAPIV(Framework.appContext()) + "/" + mApi;
    }

    /**
     * Returns the live map, so callers add headers by putting into it directly.
     */
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public Map<String, String> getParams() {
        return mParams;
    }
}
