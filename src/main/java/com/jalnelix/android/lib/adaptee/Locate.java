package com.jalnelix.android.lib.adaptee;

/**
 * The device location as the Thor library sees it; null when none is known.
 */
public interface Locate {
    a locate();

    /**
     * A location: a() longitude, b() altitude, c() latitude, as decimal strings.
     */
    class a {
        private final String lon;
        private final String alt;
        private final String lat;

        public a(double lon, double alt, double lat) {
            this.lon = String.valueOf(lon);
            this.alt = String.valueOf(alt);
            this.lat = String.valueOf(lat);
        }

        public String a() {
            return lon;
        }

        public String b() {
            return alt;
        }

        public String c() {
            return lat;
        }
    }
}
