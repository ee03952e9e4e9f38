/*
 * Receives "merchant_token_confirmation_request" channel events, logs the payload and passes it
 * unchanged to the owning manager's handleMerchantTokenConfirmation, which parses it, notifies the
 * payment callback and acknowledges the notification.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

final class MerchantTokenConfirmationListener implements Lib__IMessageCallback {

    private static final String LOG_TAG = "BCTokenWebSocketManager";

    @Override
    public final void onMessage(final Lib__Envelope envelope) {
        BCLog.d(LOG_TAG, "WebSocket - on merchant token confirmation request: " + envelope.getPayload().toString());
        owner.handleMerchantTokenConfirmation(envelope.getPayload());
    }

    MerchantTokenConfirmationListener(TokenWebSocketManagerImpl paramWebSocketManagerImpl) {
        owner = paramWebSocketManagerImpl;
    }

    private final TokenWebSocketManagerImpl owner;
}
