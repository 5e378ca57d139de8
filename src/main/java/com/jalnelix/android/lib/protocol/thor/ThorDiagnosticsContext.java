/*
 * Plain mutable record of one request's diagnostics, whose fields start null or 0 and are written
 * one by one through setters; ThorDiagnosticsHandler.onDiagnostics receives it.
 */
package com.jalnelix.android.lib.protocol.thor;

import java.util.Map;

/**
 * What one Thor request sent and received, filled by the request path.
 */
public class ThorDiagnosticsContext {
    private String url;
    private Map<String, Object> context;
    /**
     * Holds the common context again as serialized JSON text; nothing here keeps it in step with
     * the map.
     */
    private String contextJSONString;
    private String requestJSONString;
    private Map<String, String> requestHeaders;
    private Map<String, String> responseHeaders;
    private String responseBody;
    private Map<String, Object> monitorParams;
    /**
     * tcpTime and totalTime are stored as given; no unit is fixed here.
     */
    private long tcpTime;
    private long totalTime;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    /**
     * Keeps the given map itself, so later changes by the caller show through; the same holds for
     * the other map setters.
     */
    public void setContext(Map<String, Object> context) {
        this.context = context;
    }

    public String getContextJSONString() {
        return contextJSONString;
    }

    public void setContextJSONString(String contextJSONString) {
        this.contextJSONString = contextJSONString;
    }

    public String getRequestJSONString() {
        return requestJSONString;
    }

    public void setRequestJSONString(String requestJSONString) {
        this.requestJSONString = requestJSONString;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public Map<String, Object> getMonitorParams() {
        return monitorParams;
    }

    public void setMonitorParams(Map<String, Object> monitorParams) {
        this.monitorParams = monitorParams;
    }

    public long getTcpTime() {
        return tcpTime;
    }

    public void setTcpTime(long tcpTime) {
        this.tcpTime = tcpTime;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }
}
