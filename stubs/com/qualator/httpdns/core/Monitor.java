// Stand-in for the HTTP DNS library (not served by any registry): the receiver of its monitor
// events.
package com.qualator.httpdns.core;

import java.util.Map;

public interface Monitor {
    void onMonitor(String type, Map<String, Object> params);
}
