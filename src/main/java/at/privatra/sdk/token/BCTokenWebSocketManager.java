/*
 * Declares the push channel's lifecycle (connect, disconnect, status), its connection settings and
 * the callback through which server events reach the SDK. Builder.create always returns
 * TokenWebSocketManagerImpl, and passes the environment, domains, session state and callback in at
 * construction.
 */
package at.privatra.sdk.token;

import android.content.Context;

/**
 * Web socket to the token backend, over which the server pushes payment events.
 */
interface BCTokenWebSocketManager {

    void connect();

    void disconnect(boolean reconnect);

    boolean isConnected();

    void setClientCertificateSpec(String clientCertAlias, String privateKeyAlias);

    void setLanguage(BCLanguage language);

    /**
     * Receives the events the server pushes.
     */
    interface BCTokenWebSocketPaymentCallback {
        void onPaymentDidSucceed(String cardId, int amount, String currency, String currencySymbol, String merchantName);

        void onPaymentDidFail(String cardId, int amount, String currency, String currencySymbol, String merchantName);

        void onRequestMerchantTokenConfirmation(String cardId, long id, String headerMessage, TokenRequest tokenRequest);

        /**
         * transactionType tells payments, refunds and preauthorizations apart, or is UNKNOWN.
         */
        void onRequestPaymentConfirmation(String cardId, long id, TokenRequest tokenRequest, BCTransactionType transactionType);

        void onTokenBurned(String token, boolean isFinal);

        void onMerchantTokenUpdate(BCMerchantTokenMessage message);

        void onReceiveLoyaltyNotification();

        void onReceiveNotification(String cardId, long id, NotificationData notificationData);
    }

    final class Builder {
        /**
         * Private, so Builder serves only as a holder for create.
         */
        private Builder() {
        }

        static BCTokenWebSocketManager create(Context context, BCTokenManager.Environment environment, String tokenDomain, BCDomain domain, TokenSessionState sessionState, BCTokenWebSocketPaymentCallback paymentCallback) {
            return new TokenWebSocketManagerImpl(context, environment, tokenDomain, domain, sessionState, paymentCallback);
        }
    }
}
