/*
 * A plain mutable bean with no validation. appID stays 0 and every string stays null until its
 * setter runs, and the getters return exactly what was set, with no defaulting of empty values
 * here.
 */
package com.qualator.scriptsync.request;

/**
 * What the app tells the update request; ScriptSync turns it into the request params.
 */
public class UpdateParams {

    private int appID;

    private String appVersion;

    private String deviceType;

    private String hostAppVersion;

    private String token;

    private String userID;

    public int getAppID() {
        return appID;
    }

    public void setAppID(int appID) {
        this.appID = appID;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Empty means "manufacturer-model" of the device.
     */
    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Empty means the version name of the host app.
     */
    public String getHostAppVersion() {
        return hostAppVersion;
    }

    public void setHostAppVersion(String hostAppVersion) {
        this.hostAppVersion = hostAppVersion;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    /**
     * Leaves out token, so logging the params never prints it; userID and the rest are included.
     */
    @Override
    public String toString() {
        return "appID = " + appID + ", appVersion = " + appVersion + ", deviceType = " + deviceType
                + ", hostAppVersion = " + hostAppVersion + ", userID = " + userID;
    }
}
