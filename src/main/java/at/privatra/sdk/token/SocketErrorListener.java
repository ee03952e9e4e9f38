/*
 * Counts errors in a static counter on TokenWebSocketManagerImpl that all listeners share, and
 * turns each error into a one-shot daemon Timer.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IErrorCallback;

import java.util.Timer;

/**
 * Schedules a reconnect with back-off (2^n seconds, at most 60) after a socket error, up to
 * MAX_ATTEMPTS times; a successful open resets the count.
 */
final class SocketErrorListener implements Lib__IErrorCallback {
    private static final int MAX_ATTEMPTS = 10;
    final TokenWebSocketManagerImpl owner;

    SocketErrorListener(TokenWebSocketManagerImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onError(String reason) {
        BCLog.e("BCTokenWebSocketManager", "WebSocket - error: " + reason);
        int attempt = ++TokenWebSocketManagerImpl.reconnectAttempts;
        if (attempt <= MAX_ATTEMPTS) {
            // Attempt 1 waits 2 s and 5 waits 32 s; attempt 6 would wait 64 s but is capped at 60.
            // Errors past the tenth schedule nothing.
            long delaySeconds = Math.min(1L << attempt, 60L);
            new Timer(true).schedule(owner.new ReconnectTimerTask(), delaySeconds * 1000L);
        }
    }
}
