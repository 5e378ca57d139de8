/*
 * Maps the current env to the base address that plain API requests go through. Each env's address
 * is a system property with a local default, and getProxyRequestAddress picks one by comparing
 * WDBuild.getEnv() against the env names.
 */
package com.fenvolin.jalbelor.network;

import com.fenvolin.jalbelor.build.WDBuild;

/**
 * The API proxy address of each env, from the settings wd.proxy.test, wd.proxy.sandbox and
 * wd.proxy.online (read on every call).
 */
public final class ApiUrl {

    private ApiUrl() {
    }

    public static String getTestProxyRequestAddress() {
        return System.getProperty("wd.proxy.test", "http://127.0.0.1:8760/test");
    }

    public static String getSandboxProxyRequestAddress() {
        return System.getProperty("wd.proxy.sandbox", "http://127.0.0.1:8760/sandbox");
    }

    public static String getOnlineProxyRequestAddress() {
        return System.getProperty("wd.proxy.online", "http://127.0.0.1:8760/online");
    }

    /**
     * The address of the current env; an unknown env gets the test one, as the URL rewriter
     * of NetworkInitTask does.
     */
    public static String getProxyRequestAddress() {
        String env = WDBuild.getEnv();
        // The comparison ignores case, so "ONLINE" picks the online address, while any other
        // value, such as "staging", falls through to the test address.
        if (WDBuild.WD_ONLINE_ENV.equalsIgnoreCase(env)) {
            return getOnlineProxyRequestAddress();
        } else if (WDBuild.WD_SANDBOX_ENV.equalsIgnoreCase(env)) {
            return getSandboxProxyRequestAddress();
        }
        return getTestProxyRequestAddress();
    }
}
