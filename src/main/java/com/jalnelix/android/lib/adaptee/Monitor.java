/*
 * A single callback receives each event as a type plus a params map.
 */
package com.jalnelix.android.lib.adaptee;

import java.util.Map;

/**
 * Receives the Thor library's monitor events.
 */
public interface Monitor {
    void onMonitor(String type, Map<String, Object> params);
}
