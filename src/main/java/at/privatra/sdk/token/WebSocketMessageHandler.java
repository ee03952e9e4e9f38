/*
 * Receives each message from a channel message callback, logs its payload at debug level and hands
 * the payload to the owner's handleLoyaltyNotification. It keeps no state besides the owner given
 * to the constructor, so all processing happens in the owner.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

final class WebSocketMessageHandler implements Lib__IMessageCallback {
    final TokenWebSocketManagerImpl owner;

    WebSocketMessageHandler(TokenWebSocketManagerImpl owner) {
        this.owner = owner;
    }

    @Override // at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback
    public final void onMessage(Lib__Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", StringUtils.newStringBuilder("WebSocket - on message: ").append(envelope.getPayload().toString()).toString());
        owner.handleLoyaltyNotification(envelope.getPayload());
    }
}
