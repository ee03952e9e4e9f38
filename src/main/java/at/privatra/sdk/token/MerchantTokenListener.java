package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

final class MerchantTokenListener implements Lib__IMessageCallback {

    final TokenWebSocketManagerImpl owner;

    MerchantTokenListener(TokenWebSocketManagerImpl owner) {
        this.owner = owner;
    }

    /**
     * Broadcasts the new Merchant Token, which is received from the
     * WebSocketManager
     *
     * @param envelope
     *            The received envelope. Contains the Merchant Token
     */
    @Override
    public final void onMessage(Lib__Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - on merchant token update: " + new StringBuilder().append(envelope.getPayload().toString()).toString());
        owner.handleMerchantTokenUpdate(envelope.getPayload());
    }
}
