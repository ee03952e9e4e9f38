/*
 * Routes the SDK's static log calls to one shared logger and passes tag, message and throwable
 * through unchanged.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.ILogger;
import at.privatra.sdk.core.Logger;

/**
 * Static front for the SDK logger. Calls before setLogger are dropped, because the ui may log
 * before the token SDK is initialized.
 */
public final class BCLog {
    /**
     * Static and shared by every caller. Each method checks it for null, so setLogger(null) stops
     * logging again.
     */
    private static ILogger logger;

    private BCLog() {
    }

    /**
     * A later call replaces the earlier logger. The Logger is kept under its ILogger interface.
     */
    public static void setLogger(Logger logger) {
        BCLog.logger = logger;
    }

    public static void d(String tag, String msg) {
        if (logger != null) {
            logger.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logger != null) {
            logger.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (logger != null) {
            logger.e(tag, msg, tr);
        }
    }

    public static void wtf(String tag, String msg) {
        if (logger != null) {
            logger.wtf(tag, msg);
        }
    }
}
