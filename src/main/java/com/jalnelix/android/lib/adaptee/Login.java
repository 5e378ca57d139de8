/*
 * Thor asks the app for the uid, access token, shop id and DUID, and can ask it to log out with a
 * reason.
 */
package com.jalnelix.android.lib.adaptee;

import android.content.Context;

/**
 * The app's account as the Thor library sees it.
 */
public interface Login {
    String getUID(Context context);

    String getAccessToken(Context context);

    String getShopID(Context context);

    String getDUID(Context context);

    void logout(Context context, String reason);
}
