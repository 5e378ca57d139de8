/*
 * Describes the signed-in session: login state, identifiers, access token, logout and an
 * asynchronous token refresh.
 */
package com.fenvolin.jalbelor.network.api;

/**
 * The signed-in account (the i_account service).
 */
public interface IAccount {
    void logout();

    /**
     * Ends in the login success, fail or cancel broadcast.
     */
    void startRefreshToken();

    boolean isLogin();

    String getUserId();

    String getAccessToken();

    String getShopId();

    String getDuid();
}
