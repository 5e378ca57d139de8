/*
 * Gives start-up code one call that has ApiExecManager's shared instance register its broadcast
 * receiver.
 */
package com.fenvolin.jalbelor.network;

/**
 * The module's start-up hook for what only this package can reach.
 */
public final class NetworkModule {

    private NetworkModule() {
    }

    public static void registerLoginReceiver() {
        ApiExecManager.getInstance().registerBroadcast();
    }
}
