/*
 * Single process-wide holder, filled by init(), from which the library reads its Context,
 * settings, adaptees and common-context builder. Until init has run, every getter returns null,
 * and getAppId and getGatewayUrl throw. Calling init again replaces the settings and starts a
 * fresh AdapteeManager, dropping any adaptees set before.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;

import com.jalnelix.android.lib.adaptee.AdapteeManager;

/**
 * Entry of the Thor library: its settings, adaptees, common context and gateway address.
 */
public class ThorManager {
    private static final ThorManager INSTANCE = new ThorManager();

    private Context context;
    private ThorConfiguration configuration;
    private AdapteeManager adapteeManager;
    private ThorContext thorContext;

    private ThorManager() {
    }

    public static ThorManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the application context and the settings; the adaptees start empty.
     */
    public void init(Context context, ThorConfiguration configuration) {
        // Keeps the application context, not the caller's, so an Activity passed in is not held.
        this.context = context.getApplicationContext();
        this.configuration = configuration;
        // The converter is chosen here from the configuration's json value; adaptees must be set
        // on this manager after init.
        this.adapteeManager = new AdapteeManager(configuration.getJson());
        this.thorContext = new ThorContextImpl();
    }

    public Context getContext() {
        return context;
    }

    public ThorConfiguration getConfiguration() {
        return configuration;
    }

    public AdapteeManager getAdapteeManager() {
        return adapteeManager;
    }

    public ThorContext getThorContext() {
        return thorContext;
    }

    /**
     * The app's package name.
     */
    public String getAppId() {
        return context.getPackageName();
    }

    /**
     * The gateway address of the configured env (1 test, 2 sandbox, else online), read from the
     * thor.gateway.* settings.
     */
    public String getGatewayUrl() {
        switch (configuration.getEnv()) {
            case 1:
                // A system property overrides the built-in address; e.g. env 3, or any unknown
                // env, reads thor.gateway.online.
                return System.getProperty("thor.gateway.test", "http://127.0.0.1:8760/thor/test");
            case 2:
                return System.getProperty("thor.gateway.sandbox", "http://127.0.0.1:8760/thor/sandbox");
            default:
                return System.getProperty("thor.gateway.online", "http://127.0.0.1:8760/thor/online");
        }
    }
}
