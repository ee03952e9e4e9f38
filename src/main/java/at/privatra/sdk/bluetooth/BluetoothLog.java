/*
 * Static logging front for the Bluetooth package that forwards every call to one shared ILogger
 * set through setLogger.
 */
package at.privatra.sdk.bluetooth;

import android.util.Log;

import at.privatra.sdk.core.ILogger;
import at.privatra.sdk.core.Logger;

final class BluetoothLog {
    /**
     * Starts as null, so setLogger must run before any other method here is called.
     */
    private static ILogger logger;

    public static void setLogger(Logger logger) {
        BluetoothLog.logger = logger;
    }

    public static void logRefreshFailure(Exception exception) {
        logger.i("BluetoothHelper", "Refreshing device cache failed: ", exception);
    }

    public static void debug(String tag, String msg) {
        logger.d(tag, msg);
    }

    /**
     * Debug counts as enabled when the logger accepts VERBOSE, the lowest Android log priority.
     */
    public static boolean isDebugEnabled() {
        return logger.isLoggable(Log.VERBOSE);
    }

    public static void error(String tag, String msg) {
        logger.e(tag, msg);
    }

    public static void info(String tag, String msg) {
        logger.i(tag, msg);
    }
}
