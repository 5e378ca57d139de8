/*
 * One class serves as both the Thor and the httpdns monitor; each event becomes a debug line of
 * its type followed by the params map's text.
 */
package com.fenvolin.jalbelor.network.thor;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;
import com.jalnelix.android.lib.adaptee.Monitor;

import java.util.Map;

/**
 * The monitor of Thor and of httpdns: logs each event.
 */
public class MonitorAdapter implements Monitor, com.qualator.httpdns.core.Monitor {
    private static final Logger logger = LoggerFactory.getLogger("monitor");

    @Override
    public void onMonitor(String type, Map<String, Object> params) {
        logger.d(type + " " + params);
    }
}
