/*
 * Gives Thor the device location by asking the platform location service, through the app context
 * held by Framework, for each enabled provider's last known fix and keeping the newest by fix
 * time; no fresh fix is requested.
 */
package com.fenvolin.jalbelor.network.thor;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.jalnelix.android.lib.adaptee.Locate;
import com.qualator.framework.Framework;

/**
 * Thor's Locate: the newest last known location of the enabled providers; null when there is
 * none or the app may not read it.
 */
public class LocateAdapter implements Locate {

    @Override
    public LocationInfo locate() {
        Context context = Framework.appContext();
        if (context == null) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location last = null;
        try {
            // getProviders(true) lists only enabled providers, and a provider with no stored fix
            // returns null and is skipped. Without location permission a SecurityException is
            // thrown, and it makes the whole result null.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        // LocationInfo takes longitude, altitude and latitude, in that order.
        return last == null ? null : new LocationInfo(last.getLongitude(), last.getAltitude(), last.getLatitude());
    }
}
