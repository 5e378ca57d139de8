/*
 * Provides the timestamp added to request headers, a value that advances with the elapsed-time
 * clock after it is created rather than by reading the wall clock again. getCachedTimestamp
 * returns the cached instance, or a new "local" timestamp based on the current time when none is
 * cached.
 */
package com.fenvolin.jalbelor.network.init;

import android.os.SystemClock;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 网络请求时间戳
 */
public final class NetworkTimestamp {

    private static Timestamp cachedTimestamp;
    private static final Logger logger = LoggerFactory.getDefaultLogger();

    public static Timestamp getCachedTimestamp() {
        // Reading the static field once ensures the null check and the returned value refer to the
        // same reference.
        Timestamp timestamp = cachedTimestamp;
        return timestamp == null ? createDefaultTimestamp() : timestamp;
    }

    public static void clearCache() {
        if (cachedTimestamp != null) {
        }
    }

    private static Timestamp createDefaultTimestamp() {
        return new Timestamp();
    }

    /**
     * Calendar milliseconds count from the epoch in UTC whatever the time zone, so the GMT zone
     * does not change the value.
     */
    private static long getGmtMillis() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
    }

    public static class Timestamp {

        private String type;
        private long baseTimeMillis;
        private long startElapsedMillis;

        public Timestamp() {
            this("local", getGmtMillis());
        }

        public Timestamp(String type, long baseTimeMillis) {
            this.type = type;
            this.baseTimeMillis = baseTimeMillis;
            startElapsedMillis = SystemClock.elapsedRealtime();
        }

        /**
         * Example: base 1,000,000 with start elapsed 5,000, read at elapsed 7,500, returns
         * 1,002,500. elapsedRealtime keeps counting through deep sleep and ignores changes to the
         * wall clock.
         */
        public long currentTimeMillis() {
            return baseTimeMillis + SystemClock.elapsedRealtime() - startElapsedMillis;
        }

        public String getType() {
            return type;
        }

    }
}
