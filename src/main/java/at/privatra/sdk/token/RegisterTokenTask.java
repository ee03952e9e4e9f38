/*
 * Runs device registration in the background and reports the outcome. handleBackground makes a
 * fixed chain of REST calls: register the client with a CSR, fetch the client certificate,
 * optionally read the security mode, then create or migrate a wallet. It saves each result to the
 * manager's storages before the next call reads it, and at the end marks the SDK registered and
 * opens the socket. handleError wipes both storages and reports the failure; handleResult loads
 * the cards to report success.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;

final class RegisterTokenTask extends BCBackgroundTask {
    @Override
    protected final Object handleBackground(Object... params) throws Exception {
        // The CSR must be built before registration because the registration call sends it
        // together with the host user id.
        String csr = CsrGenerator.createCsr(TokenManagerImpl.getCertificateStore(this.manager));
        ClientResponse regResp = TokenManagerImpl.getRestClient(this.manager).registerClient(csr, this.hostUserId);
        String accessToken = regResp.getAccessToken();
        TokenManagerImpl.getCardStorage(this.manager).storePin(this.keyBytes);
        TokenManagerImpl.getSdkStorage(this.manager).setSessionKey(this.keyBytes, this.biometricSupport);
        TokenManagerImpl.getSdkStorage(this.manager).setSdkHost(this.sdkHost);
        TokenManagerImpl.getSdkStorage(this.manager).setAccessToken(accessToken);
        String deviceId = regResp.getDeviceId();
        TokenManagerImpl.getSdkStorage(this.manager).setDeviceId(deviceId);

        // Reads the access token back from storage, so it must be saved above first.
        ClientResponse certResponse = TokenManagerImpl.getRestClient(this.manager).fetchCertificate(TokenManagerImpl.getSdkStorage(this.manager).getAccessToken(), deviceId);
        // Without a certificate the chain cannot continue; throwing here stops it before any
        // wallet is created.
        if (certResponse.getCertificate() == null) {
            throw new BCTokenInternalException();
        } else {
            TokenManagerImpl.getCertificateStore(this.manager).setClientCertificate(certResponse.getCertificate());
            // The header signature flag is set only for EC keys. A failed security-mode lookup disables
            // it rather than failing registration.
            if (TokenManagerImpl.getCertificateStore(this.manager).isEcKey()) {
                try {
                    BCTokenDtoSecurityMode secMode = TokenManagerImpl.getRestClient(this.manager).fetchSecurityMode(TokenManagerImpl.getSdkStorage(this.manager).getAccessToken());
                    TokenManagerImpl.getSdkStorage(this.manager).setUseHeaderSignature(secMode.isSignature());
                } catch (Exception e) {
                    TokenManagerImpl.getSdkStorage(this.manager).setUseHeaderSignature(false);
                }
            }

            TokenReferenceResponse createWalletResponse;
            // A supplied migration code migrates an existing wallet; otherwise a new wallet is
            // created. Each call gets a fresh nonce.
            if (this.migrationCode != null) {
                createWalletResponse = TokenManagerImpl.getRestClient(this.manager).migrateWallet(TokenManagerImpl.getSdkStorage(this.manager).getAccessToken(), TokenManagerImpl.getSdkStorage(this.manager).generateNonce(TokenManagerImpl.getRandomMode(this.manager)), this.migrationCode);
            } else {
                createWalletResponse = TokenManagerImpl.getRestClient(this.manager).createWallet(TokenManagerImpl.getSdkStorage(this.manager).getAccessToken(), TokenManagerImpl.getSdkStorage(this.manager).generateNonce(TokenManagerImpl.getRandomMode(this.manager)));
            }

            // The wallet's reference becomes the privatra id and its id becomes the active user
            // id. The state is set to SDK_REGISTERED last, so it is only set once every earlier
            // step has succeeded.
            TokenManagerImpl.getSdkStorage(this.manager).setPrivatraId(createWalletResponse.getReference());
            TokenManagerImpl.getSdkStorage(this.manager).setActiveUserId(createWalletResponse.getId());
            TokenManagerImpl.getSdkStorage(this.manager).setSdkState(BCSdkState.SDK_REGISTERED);
            try {
                // Rechecks the state just set. A BCTokenException from the check or from connect
                // skips the socket connection.
                TokenManagerImpl.checkSdkState(this.manager, new BCSdkState[]{BCSdkState.SDK_REGISTERED});
                TokenManagerImpl.getWebSocketManager(this.manager).connect();
            } catch (BCTokenException e) {
                // registration already succeeded; the socket connection is not required for it
            }
            return true;
        }
    }

    @Override
    protected final void handleError(Exception error) {
        BCLog.e("BCTokenManager", error.getMessage(), error);

        try {
            TokenManagerImpl.getSdkStorage(this.manager).clear(true);
            TokenManagerImpl.getCardStorage(this.manager).clearStorage();
        } catch (Exception cleanupError) {
            BCLog.e("BCTokenManager", cleanupError.getMessage());
        }

        if (this.resultCallback != null) {
            if (error instanceof BCRestHttpRequestException) {
                String message = error.getMessage();
                // Only an HTTP error whose message is exactly "sdk_host_not_verified" gets
                // BCTokenHostNotVerifiedException. Any other error, HTTP or not, goes through
                // CallbackNotifier.notifyError. Nothing is reported when resultCallback is null.
                if (!"sdk_host_not_verified".equals(message)) {
                    CallbackNotifier.notifyError(this.resultCallback);
                } else {
                    this.resultCallback.onError(new BCTokenHostNotVerifiedException());
                }
            } else {
                CallbackNotifier.notifyError(this.resultCallback);
            }
        }
    }

    @Override
    protected final void handleResult(Object result) {
        Boolean registered = (Boolean) result;

        try {
            this.manager.getCards(new ResultForwardingCallback(this));
        } catch (BCTokenException e) {
            this.manager.notifyResult(this.resultCallback);
        }
    }

    final TokenManagerImpl manager;
    final String hostUserId;
    /**
     * Stored both as the card storage PIN and as the session key.
     */
    final byte[] keyBytes;
    final boolean biometricSupport;
    final String sdkHost;
    /**
     * When non-null, the wallet is migrated with this code instead of being created.
     */
    final byte[] migrationCode;
    final BCTokenManager.BCTokenResultCallback resultCallback;

    RegisterTokenTask(TokenManagerImpl manager, String hostUserId, byte[] keyBytes, boolean biometricSupport, String sdkHost, byte[] migrationCode, BCTokenManager.BCTokenResultCallback resultCallback) {
        this.manager = manager;
        this.hostUserId = hostUserId;
        this.keyBytes = keyBytes;
        this.biometricSupport = biometricSupport;
        this.sdkHost = sdkHost;
        this.migrationCode = migrationCode;
        this.resultCallback = resultCallback;
    }
}
