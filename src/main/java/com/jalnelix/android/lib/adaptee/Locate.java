/*
 * Thor reads the device location through locate(), which yields null or a LocationInfo holding the
 * three coordinates as strings.
 */
package com.jalnelix.android.lib.adaptee;

/**
 * The device location as the Thor library sees it; null when none is known.
 */
public interface Locate {
    LocationInfo locate();

    /**
     * A location: longitude, altitude and latitude, as decimal strings.
     */
    class LocationInfo {
        private final String lon;
        private final String alt;
        private final String lat;

        /**
         * Each double is converted once with String.valueOf, e.g. 12.5 becomes "12.5"; the getters
         * return these strings unchanged. Note the order: lon, alt, lat.
         */
        public LocationInfo(double lon, double alt, double lat) {
            this.lon = String.valueOf(lon);
            this.alt = String.valueOf(alt);
            this.lat = String.valueOf(lat);
        }

        public String getLon() {
            return lon;
        }

        public String getAlt() {
            return alt;
        }

        public String getLat() {
            return lat;
        }
    }
}
