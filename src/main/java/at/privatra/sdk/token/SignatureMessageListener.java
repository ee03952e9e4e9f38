/*
 * Receives "signature" channel events, logs the payload and hands it to the owning manager's
 * handleSignatureRequest. That method either pushes a signed transaction or a not-found reply on
 * the same channel.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

final class SignatureMessageListener implements Lib__IMessageCallback {

    private static final String LOG_TAG = "BCTokenWebSocketManager";

    @Override
    public final void onMessage(final Lib__Envelope envelope) {
        BCLog.d(LOG_TAG, "WebSocket - on signature: " + envelope.getPayload().toString());
        owner.handleSignatureRequest(envelope.getPayload());
    }

    SignatureMessageListener(TokenWebSocketManagerImpl paramWebSocketManagerImpl) {
        owner = paramWebSocketManagerImpl;
    }

    private final TokenWebSocketManagerImpl owner;
}
