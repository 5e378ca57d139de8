/*
 * Answers Thor's account questions by passing each one to the service registered as "i_account" in
 * Framework; the Context arguments and the logout reason are ignored.
 */
package com.fenvolin.jalbelor.network.thor;

import android.content.Context;

import com.fenvolin.jalbelor.network.api.IAccount;
import com.jalnelix.android.lib.adaptee.Login;
import com.qualator.framework.Framework;

/**
 * Thor's Login over the app's account (the i_account service).
 */
public class LoginAdapter implements Login {

    /**
     * Looked up on every call rather than cached, so a service registered later is still found;
     * with nothing registered the cast gives null and each method throws NullPointerException.
     */
    private static IAccount account() {
        return (IAccount) Framework.service("i_account");
    }

    @Override
    public String getUID(Context context) {
        return account().getUserId();
    }

    @Override
    public String getAccessToken(Context context) {
        return account().getAccessToken();
    }

    @Override
    public String getShopID(Context context) {
        return account().getShopId();
    }

    @Override
    public String getDUID(Context context) {
        return account().getDuid();
    }

    @Override
    public void logout(Context context, String reason) {
        account().logout();
    }
}
