/*
 * Logs each charge message from the channel and hands its payload unchanged to the owning
 * TokenWebSocketManagerImpl's handleCharge.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

final class ChargeListener implements Lib__IMessageCallback {

    final TokenWebSocketManagerImpl owner;

    ChargeListener(TokenWebSocketManagerImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onMessage(Lib__Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", StringUtils.newStringBuilder("WebSocket - on charge: ").append(envelope.getPayload().toString()).toString());
        // Exceptions thrown by handleCharge are not caught here and reach the caller of onMessage.
        owner.handleCharge(envelope.getPayload());
    }

}
