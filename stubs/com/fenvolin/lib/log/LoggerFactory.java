// Stand-in for the app's logging library (not served by any registry): hands out Loggers by tag.
package com.fenvolin.lib.log;

public final class LoggerFactory {
    private static final Logger DEFAULT = new Logger("default");

    private LoggerFactory() {
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public static Logger getDefaultLogger() {
        return DEFAULT;
    }
}
