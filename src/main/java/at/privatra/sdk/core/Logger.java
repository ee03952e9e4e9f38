/*
 * Filters each message by its fixed android.util.Log priority against one adjustable threshold
 * before forwarding it.
 */
package at.privatra.sdk.core;

import android.util.Log;

/**
 * Forwards to android.util.Log every message whose priority is at least the log level. A level
 * above 7 (ASSERT), e.g. 9 in production, silences all output.
 */
public class Logger implements ILogger {
    /**
     * VERBOSE (2) lets every message through until setLogLevel changes it.
     */
    private int logLevel = Log.VERBOSE;

    public Logger() {
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public boolean isLoggable(int priority) {
        // With level 4 (INFO), d (3) is dropped while i (4), e (6) and wtf (7) are logged.
        return priority >= this.logLevel;
    }

    @Override
    public void d(String tag, String msg) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, msg);
        }
    }

    @Override
    public void i(String tag, String msg) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, msg);
        }
    }

    @Override
    public void i(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, msg, tr);
        }
    }

    @Override
    public void e(String tag, String msg) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, msg);
        }
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, msg, tr);
        }
    }

    @Override
    public void wtf(String tag, String msg) {
        // wtf uses priority 7, so it is the last call still logged when the level rises, and it
        // goes silent only above 7.
        if (isLoggable(Log.ASSERT)) {
            Log.wtf(tag, msg);
        }
    }
}
