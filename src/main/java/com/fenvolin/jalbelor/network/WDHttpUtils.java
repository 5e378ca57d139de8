/*
 * Small network helpers: the app's default request headers, a debug trace line, a connectivity
 * check and the API version segment of request URLs. Each reads its inputs at call time, so env
 * and version reflect the current property and package state.
 */
package com.fenvolin.jalbelor.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.fenvolin.jalbelor.build.WDBuild;
import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;
import com.qualator.framework.Framework;

import java.util.HashMap;
import java.util.Map;

public final class WDHttpUtils {
    private static final Logger logger = LoggerFactory.getLogger("network");

    private WDHttpUtils() {
    }

    /**
     * The app's own request headers, in a new map on every call so a caller may add to it.
     */
    public static Map<String, String> getCustomerHeader() {
        Map<String, String> header = new HashMap<String, String>();
        header.put("platform", "android");
        header.put("os", String.valueOf(Build.VERSION.SDK_INT));
        header.put("env", WDBuild.getEnv());
        Context context = Framework.appContext();
        // Without an app context the version header is left out. A failed package lookup is logged
        // and also drops only that header.
        if (context != null) {
            try {
                header.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (Exception e) {
                logger.e("read version error", e);
            }
        }
        return header;
    }

    public static void trace(String step, String scope, String name, String version) {
        // For example, trace("send", "shop", "list", "1.0") logs "send shop/list/1.0" at debug
        // level.
        logger.d(step + " " + scope + "/" + name + "/" + version);
    }

    public static boolean hasNetWork(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Null when no network is active. An active network must also report isConnected, so a
        // network that is still connecting counts as none.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The API version in request URLs.
     */
    public static String getAPIV(Context context) {
        return "v1";
    }
}
