/*
 * Logs a debug message when the socket channel join succeeds. The envelope's contents are ignored
 * and no other action is taken.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

final class JoinSucceededCallback implements Lib__IMessageCallback {
    @Override
    public final void onMessage(Lib__Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - Joined successfully.");
    }
}
