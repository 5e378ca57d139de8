// Stand-in for the app's sign-in service (the "i_account" service, not part of this code): an
// in-memory account that starts signed out and signs in on a token refresh.
package com.fenvolin.jalbelor.account;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvolin.jalbelor.network.api.IAccount;
import com.qualator.framework.Framework;

import java.util.UUID;

public class StubAccount implements IAccount {
    private static final String ACTION_ACCOUNT_LOGIN_SUCCESS = "qualator.intent.action.ACCOUNT_LOGIN_SUCCESS";

    private final String duid = UUID.randomUUID().toString();
    private volatile String userId;
    private volatile String shopId;
    private volatile String accessToken;

    @Override
    public void logout() {
        accessToken = null;
    }

    /** Signs in with a fresh token (the user id is kept once made) and sends the login broadcast. */
    @Override
    public void startRefreshToken() {
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            shopId = UUID.randomUUID().toString();
        }
        accessToken = UUID.randomUUID().toString();
        LocalBroadcastManager.getInstance(Framework.appContext()).sendBroadcast(new Intent(ACTION_ACCOUNT_LOGIN_SUCCESS));
    }

    @Override
    public boolean isLogin() {
        return accessToken != null;
    }

    @Override
    public String getUserId() {
        return isLogin() ? userId : null;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getShopId() {
        return isLogin() ? shopId : null;
    }

    @Override
    public String getDuid() {
        return duid;
    }
}
