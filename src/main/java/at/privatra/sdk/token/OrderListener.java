/*
 * Connects the channel library's message callback to the web socket manager: each envelope is
 * logged at debug level with its full payload, then the payload alone goes to the owner's
 * handleApprove.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

/**
 * Hands "order" events (payment requests) to the web socket manager.
 */
final class OrderListener implements Lib__IMessageCallback {
    final TokenWebSocketManagerImpl owner;

    OrderListener(TokenWebSocketManagerImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onMessage(Lib__Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - on order: " + envelope.getPayload().toString());
        owner.handleApprove(envelope.getPayload());
    }
}
