/*
 * Four callbacks named after the four account codes in ThorCode, each given a Context and the
 * ThorStatus that carried the code.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;

/**
 * Called for the account statuses of a Thor reply (see ThorCode).
 */
public interface ThorAccountErrorHandler {
    void onNeedLogin(Context context, ThorStatus status);

    void onNeedRefreshToken(Context context, ThorStatus status);

    void onNeedAccessRight(Context context, ThorStatus status);

    void onNeedRealCertify(Context context, ThorStatus status);
}
