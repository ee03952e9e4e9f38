/*
 * Logs a debug message when leaving the socket channel fails. The envelope's contents are ignored
 * and no other action is taken.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

final class LeaveFailedCallback implements Lib__IMessageCallback {
    @Override
    public final void onMessage(Lib__Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - Unable to leave channel.");
    }
}
