/*
 * The logging calls the SDK parts share, implemented by Logger; isLoggable lets a caller skip
 * building a message that would be dropped.
 */
package at.privatra.sdk.core;

/**
 * Levelled log sink shared by the SDK parts. Priorities are those of android.util.Log (2 VERBOSE
 * to 7 ASSERT).
 */
public interface ILogger {
    void d(String tag, String msg);

    void i(String tag, String msg);

    void i(String tag, String msg, Throwable tr);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable tr);

    void wtf(String tag, String msg);

    boolean isLoggable(int priority);
}
