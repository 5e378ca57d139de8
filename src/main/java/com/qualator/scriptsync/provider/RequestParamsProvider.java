/*
 * Filters the update params before they are sent. An empty map gives an empty map.
 */
package com.qualator.scriptsync.provider;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the params an update request sends.
 */
public class RequestParamsProvider {

    /**
     * A copy of params without the keys whose value is null (no token, no user id).
     */
    public Map<String, String> getRequestParams(Map<String, String> params) {
        // With appId=1 and token=null the result holds only appId=1, and the input map is left
        // untouched.
        Map<String, String> requestParams = new HashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                requestParams.put(entry.getKey(), entry.getValue());
            }
        }
        return requestParams;
    }
}
