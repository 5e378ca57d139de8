/*
 * Writes one line for each update request, success or failure, with its event and app id, through
 * Logger. Nothing is recorded unless Logger.logEnabled is set, and failures are logged as errors.
 */
package com.qualator.scriptsync;

/**
 * Records the update requests and their outcome in the SDK log.
 */
public class StatHelper {

    public static void recordRequest(String event, int appId) {
        Logger.log("StatHelper", "request " + event + " appId=" + appId);
    }

    public static void recordSuccess(String event, int appId) {
        Logger.log("StatHelper", "success " + event + " appId=" + appId);
    }

    public static void recordFailure(String event, int appId) {
        Logger.logError("StatHelper", "failure " + event + " appId=" + appId);
    }
}
