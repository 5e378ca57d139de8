/*
 * Static registry shared across the app. init stores the Application, which is returned as its
 * Context, and services are registered and looked up by string name, as LoginAdapter does with
 * "i_account".
 */
package com.qualator.framework;

import android.app.Application;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the running application and the services registered by name.
 */
public final class Framework {
    private static Application sApp;
    /**
     * Concurrent map: registering a name twice keeps the last service, and a null name or service
     * throws.
     */
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private Framework() {
    }

    public static void init(Application app) {
        sApp = app;
    }

    public static Context appContext() {
        return sApp;
    }

    public static void registerService(String name, Object service) {
        SERVICES.put(name, service);
    }

    /**
     * Returns null when nothing is registered under the name.
     */
    public static Object service(String name) {
        return SERVICES.get(name);
    }
}
