// Stand-in for the HTTP DNS library (not served by any registry): keeps its configuration and
// monitor; it resolves nothing, so requests use the system resolver.
package com.qualator.httpdns.core;

import android.content.Context;

public final class CoreDNS {
    private static final CoreDNS INSTANCE = new CoreDNS();

    private final AdapteeManager adapteeManager = new AdapteeManager();
    private volatile Context context;
    private volatile DnsConfig config;

    private CoreDNS() {
    }

    public static CoreDNS getInstance() {
        return INSTANCE;
    }

    public void init(Context context, DnsConfig config) {
        this.context = context;
        this.config = config;
    }

    public AdapteeManager getAdapteeManager() {
        return adapteeManager;
    }

    /** The library's adaptees; here only the monitor. */
    public static final class AdapteeManager {
        private volatile Monitor monitor;

        public void setMonitor(Monitor monitor) {
            this.monitor = monitor;
        }
    }
}
