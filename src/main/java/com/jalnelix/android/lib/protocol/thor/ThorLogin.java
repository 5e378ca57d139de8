/*
 * Decides login state from the Login adaptee held by ThorManager's AdapteeManager;
 * ThorManager.init must have run first, or the lookup throws.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;
import android.text.TextUtils;

import com.jalnelix.android.lib.adaptee.Login;

/**
 * Login state as read from the Login adaptee.
 */
public class ThorLogin {
    private static final ThorLogin INSTANCE = new ThorLogin();

    public static ThorLogin getInstance() {
        return INSTANCE;
    }

    /**
     * True when a Login adaptee gives a non-empty uid and token.
     */
    public boolean isLogin(Context context) {
        Login login = ThorManager.getInstance().getAdapteeManager().getLogin();
        // Both values must be non-empty: a missing adaptee, or a null or empty uid or token, means
        // logged out.
        return login != null && !TextUtils.isEmpty(login.getUID(context))
                && !TextUtils.isEmpty(login.getAccessToken(context));
    }
}
