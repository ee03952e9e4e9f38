/*
 * Declares the SDK's public surface and holds the single TokenManagerImpl behind it. An app first
 * calls one of the Instance.init overloads, which configure the shared object, and then fetches it
 * with Instance.get for every later call. Most operations are asynchronous and answer through
 * BCTokenResultCallback or a more specific callback. State, settings and legal getters return
 * directly. Environment turns each of its three constants into hosts, endpoints and a log level by
 * reading string resources through a Context, so the actual addresses come from the app's
 * resources.
 */
package at.privatra.sdk.token;

import android.content.Context;

import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * BCTokenManager is the main api of the Privatra Token SDK.
 *
 * It registers the device with the payment backend, keeps the wallet's cards and barcodes and
 * answers payment requests that the server pushes over a web socket.
 */
public interface BCTokenManager {

    // QR codes and payments

    public void postQRCode(String appCustomData, BCTokenResultCallback<BCTokenQRCodeResponse> callback) throws BCTokenException;

    /**
     * The three postQRCode overloads differ only in the extra displayMerchant and miniAppId
     * arguments. All of them answer through a BCTokenQRCodeResponse callback.
     */
    public void postQRCode(String appCustomData, String displayMerchant, BCTokenResultCallback<BCTokenQRCodeResponse> callback) throws BCTokenException;

    public void postQRCode(String appCustomData, String displayMerchant, String miniAppId, BCTokenResultCallback<BCTokenQRCodeResponse> callback) throws BCTokenException;

    public void approvePayment(String jwt, String appCustomData, BCTokenApproveResultCallback callback) throws BCTokenException;

    /**
     * This overload is keyed by transaction id and installment plan id and answers with a Boolean.
     * The jwt and custom data overload before it reports a barcode and a code instead.
     */
    public void approvePayment(long transactionId, String jwt, int installmentPlanId, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    public void cancelPayment(long transactionId, String jwt, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    /**
     * Approving and cancelling a merchant token request take only a long transaction id and answer
     * with a Boolean.
     */
    public void approveMerchantTokenRequest(long transactionId, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    public void cancelMerchantTokenRequest(long transactionId, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    // Registration and identity

    public void hasOnboardedCards(String sdkHost, BCTokenResultCallback<Boolean> callback);

    /**
     * Both identity getters answer synchronously and throw BCTokenException instead of using a
     * callback.
     */
    public String getActiveUserId() throws BCTokenException;

    public String getPrivaTraID() throws BCTokenException;

    /**
     * Each longer setupPin overload adds one argument, first hostAppUserId and then migrationCode.
     * The PIN is passed as bytes, never as a String.
     */
    public void setupPin(byte[] pin, String sdkHost, boolean biometricSupport, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    public void setupPin(byte[] pin, String sdkHost, String hostAppUserId, boolean biometricSupport, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    public void setupPin(byte[] pin, String sdkHost, String hostAppUserId, boolean biometricSupport, byte[] migrationCode, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    public void setupSDKWithBiometricsOnly(String sdkHost, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    // PIN and lock

    public void changePin(byte[] oldPin, byte[] pin, boolean useBiometrics, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    public void reset() throws BCTokenException;

    public void resetWithoutNotification() throws BCTokenException;

    public boolean lock() throws BCTokenException;

    /**
     * Takes the same useBiometrics flag as changePin and reports a Boolean result.
     */
    public void unlockWithPin(byte[] pin, boolean useBiometrics, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    /**
     * Declares no checked exception, unlike getNumOfFailedUnlocks below, which callers must wrap
     * in a try for BCTokenException.
     */
    public int getNumOfMaxUnlockAttempts();

    public int getNumOfFailedUnlocks() throws BCTokenException;

    // Biometrics

    public void unlockWithFingerprint(BCTokenFingerprintCallback callback) throws BCTokenException;

    /**
     * Takes a FragmentActivity, the host type androidx BiometricPrompt needs;
     * unlockWithFingerprint needs no activity.
     */
    public void unlockWithBiometric(FragmentActivity activity, BCBiometricPromptInfo promptInfo, BCTokenFingerprintCallback callback) throws BCTokenException;

    /**
     * Each unlock style has its own stop call.
     */
    public void stopUnlockWithFingerprint() throws BCTokenException;

    public void stopUnlockWithBiometric() throws BCTokenException;

    public boolean deactivateFingerprint() throws BCTokenException;

    /**
     * Declares no checked exception, while isFingerprintActive must be called inside a try for
     * BCTokenException.
     */
    public boolean isFingerprintAvailable();

    public boolean isFingerprintActive() throws BCTokenException;

    // State

    public boolean isUnlocked();

    /**
     * getState and getEnvironment return directly, with no callback and no checked exception.
     */
    public BCSdkState getState();

    public Environment getEnvironment();

    // Callbacks

    public void setLoyalityCallback(BCTokenLoyalityCallback callback);

    public void unregisterLoyaltyCallback(BCTokenLoyalityCallback callback);

    /**
     * Callbacks come in set and unregister pairs, and each unregister call takes the callback
     * object that was set.
     */
    public void setPaymentCallback(BCTokenPaymentCallback callback);

    public void unregisterPaymentCallback(BCTokenPaymentCallback callback);

    public void setResetCallback(BCTokenResetCallback callback);

    public void unregisterResetCallback(BCTokenResetCallback callback);

    // Cards and barcodes

    public List<BCCard> getOfflineCards() throws BCTokenException;

    /**
     * getCards, getCardDetail and requestBarcodeForCard return a value and also take a callback
     * for their result.
     */
    public List<BCCard> getCards(BCTokenResultCallback<List<BCCard>> callback) throws BCTokenException;

    public BCCard getCardDetail(String cardRef, BCTokenResultCallback<BCCard> callback) throws BCTokenException;

    public void removeCard(String cardRef, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    public String requestBarcodeForCard(String cardRef, BCTokenResultCallback<BCBarcode> callback) throws BCTokenException;

    // URLs, menus and tokens

    public void getBottomSheetWebViewUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    public void getNewCardUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    public void getPortalUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    public void requestCardMenuItemsForCard(String cardRef, BCTokenResultCallback<BCCardMenu> callback) throws BCTokenException;

    public void requestCardMenus(BCTokenResultCallback<BCCardMenu> callback) throws BCTokenException;

    public void requestOnboardingUrl(String identifier, BCTokenResultCallback<String> callback) throws BCTokenException;

    public void requestTimelineViewUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    public void requestDiscoverViewUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    public void requestVasPaymentSuccessUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    /**
     * deepLink picks the portal page through its fixed path segment.
     */
    public void requestPortalUrlForCard(String cardRef, String input, BCPortalDeepLink deepLink, BCTokenResultCallback<String> callback) throws BCTokenException;

    /**
     * Declares no checked exception, unlike the other URL requests, so failures can reach the
     * caller only through the callback or as unchecked exceptions.
     */
    public void requestTermsOfConditionsUrl(BCTokenResultCallback<String> callback);

    public void requestTutorial(BCTokenResultCallback<BCTutorial> callback) throws BCTokenException;

    public void requestCardRequestToken(BCTokenResultCallback<String> callback) throws BCTokenException;

    public void requestLoyaltyClaimToken(BCTokenResultCallback<String> callback) throws BCTokenException;

    // Settings and legal

    public void setCardIndex(int index);

    public int getLastCardIndex();

    public BCUiSdkConfig getUiSdkConfig() throws BCTokenException;

    public String getPrivacyUrl();

    /**
     * syncLegal answers through a callback, while getLegal returns a BCLegal directly.
     */
    public void syncLegal(BCTokenResultCallback<BCLegal> callback);

    public void acceptLegalTerms();

    public BCLegal getLegal();

    public void setCustomLegalProvider(BCCustomLegalProvider customLegalProvider);

    public boolean isEnableExtendedCustomTextProvider() throws BCTokenException;

    public boolean isShowDefaultCard() throws BCTokenException;

    public boolean isShowCardSettings() throws BCTokenException;

    public LocaleListCompat setLanguages(List<BCLanguage> languages);

    public int getPinLength() throws BCTokenException;

    // Loyalty, retailer, notifications

    public BCLoyaltyNotification getValidatedLoyaltyNotification();

    public void clearLoyaltyNotification();

    public void getRetailerDetail(String id, BCTokenResultCallback<BCRetailer> callback) throws BCTokenException;

    public void acknowledgeNotification(long notificationId, BCAcknowledgeType acknowledgeType, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    /**
     * Supported environments. The environment defines the hosts.
     */
    public static enum Environment {
        PRODUCTION,
        SANDBOX,
        STAGING;

        /**
         * Picks one of three resource ids and reads that string. PRODUCTION reaches the default
         * branch, so a constant without its own case would also get the production string. For
         * example, STAGING.getHost(context) reads R.string.privatra_sdk_token_host_staging.
         */
        private String pick(Context context, int production, int sandbox, int staging) {
            switch (this) {
                case SANDBOX:
                    return context.getString(sandbox);
                case STAGING:
                    return context.getString(staging);
                default:
                    return context.getString(production);
            }
        }

        /**
         * @return the API host, without scheme
         */
        protected String getHost(Context context) {
            // Each getter passes its ids in production, sandbox, staging order. That order must
            // match pick's parameters, or environments get each other's hosts.
            return pick(context, R.string.privatra_sdk_token_host_production, R.string.privatra_sdk_token_host_sandbox, R.string.privatra_sdk_token_host_staging);
        }

        /**
         * @return the host for client registration and certificates, without scheme
         */
        protected String getHostCA(Context context) {
            return pick(context, R.string.privatra_sdk_token_host_ca_production, R.string.privatra_sdk_token_host_ca_sandbox, R.string.privatra_sdk_token_host_ca_staging);
        }

        /**
         * @return the domain part of the hosts, which BCDomain.BCN swaps for its own
         */
        protected String getBaseEndpoint(Context context) {
            return pick(context, R.string.privatra_sdk_token_base_endpoint_production, R.string.privatra_sdk_token_base_endpoint_sandbox, R.string.privatra_sdk_token_base_endpoint_staging);
        }

        /**
         * @return the web socket base with scheme; "/websocket?..." is appended to it
         */
        protected String getSocketEndpoint(Context context) {
            return pick(context, R.string.privatra_sdk_token_socket_endpoint_production, R.string.privatra_sdk_token_socket_endpoint_sandbox, R.string.privatra_sdk_token_socket_endpoint_staging);
        }

        /**
         * @return the log level to be used for the environment
         */
        protected int getLogLevel() {
            // Sandbox and staging share one level and production gets the other. A new constant
            // without its own case would fall to the production value.
            switch (this) {
                case SANDBOX:
                case STAGING:
                    return 3;
                default:
                    return 9;
            }
        }
    }

    /**
     * Result of an asynchronous call.
     */
    static public interface BCTokenResultCallback<T> {
        /**
         * Generic answer of asynchronous calls; the result type is fixed per call, for example
         * Boolean for cancelPayment and String for the URL requests.
         */
        public void onResult(T result);

        public void onError(BCTokenException exception);
    }

    /**
     * Result of an m-commerce payment approval: the barcode and code the server issued.
     */
    static public interface BCTokenApproveResultCallback {
        public void onResult(String barcode, String code);

        public void onError(BCTokenException exception);
    }

    /**
     * Payment events pushed by the server.
     */
    static public interface BCTokenPaymentCallback {
        /**
         * Each method stands for one server event. Most carry the card id, and amounts come as
         * plain ints together with currency code and symbol.
         */
        public void onReceiveNotification(String cardId, long id, String body, String title, BCNotificationType type);

        public void onRequestMerchantTokenConfirmation(String cardId, long id, String headerMessage, int amount, String currencyCode, String currencySymbol, String merchantName);

        public void onMerchantTokenUpdate(BCMerchantTokenMessage message);

        public void onRequestPaymentConfirmation(String cardId, long id, boolean isOffline, int amount, String currencyCode, String currencySymbol, String merchantName, boolean tipsAllowed, int[] tipHints, BCTransactionType transactionType);

        public void onTokenBurned(String token, boolean isFinal);

        public void onPaymentDidSucceed(String cardId, int amount, String currencyCode, String currencySymbol, String merchantName);

        public void onPaymentDidFail(String cardId, int amount, String currencyCode, String currencySymbol, String merchantName);
    }

    /**
     * Told when a loyalty notification has arrived.
     */
    static public interface BCTokenLoyalityCallback {
        public void onReceiveLoyaltyNotification();
    }

    /**
     * Told when the SDK has been reset.
     */
    static public interface BCTokenResetCallback {
        public void onReset();

        public void onResetInvalidKeystore();

        public void onError(BCTokenException exception);
    }

    /**
     * Progress of an unlock with fingerprint or biometrics.
     */
    static public interface BCTokenFingerprintCallback {
        /**
         * Splits authentication (succeeded, error, failed) from the unlock that follows it (result
         * or error). Even a failed attempt carries a BCTokenFingerprintException.
         */
        public void onAuthenticationSucceeded();

        public void onAuthenticationError(BCTokenFingerprintException exception);

        public void onAuthenticationFailed(BCTokenFingerprintException exception);

        public void onUnlockResult(boolean result);

        public void onUnlockError(BCTokenException exception);
    }

    /**
     * Provides access to the shared instance of the Privatra Token Manager.
     */
    static public class Instance {

        /**
         * Created by getInstance on first use and kept afterwards; every get and init call works
         * on this one object.
         */
        private static TokenManagerImpl sharedImpl;

        /**
         * Returns the Token Manager. It must have been initialized by one of the init calls.
         *
         * @return Token Manager reference
         */
        public static BCTokenManager get() {
            // getInstance may create a fresh object here, which then fails the check and throws
            // RuntimeException, an unchecked error rather than a BCTokenException.
            TokenManagerImpl manager = getInstance();
            if (manager.isInitialized()) {
                return manager;
            } else {
                throw new RuntimeException("BCTokenManager is not initialized! Call init(Context, Environment, ...) first.");
            }
        }

        protected static TokenManagerImpl getInstance() {
            if (sharedImpl == null) {
                // Only the no-argument constructor runs here; configuration happens solely through
                // the init overloads.
                sharedImpl = new TokenManagerImpl();
            }
            return sharedImpl;
        }

        /**
         * Initializes the Token Manager.
         *
         * @param context     the context of the calling application
         * @param environment the environment to be used
         * @param callback    told when the SDK is reset
         * @param domain      the backend domain
         */
        public static BCTokenManager init(Context context, Environment environment, BCTokenResetCallback callback, BCDomain domain) throws BCTokenException {
            TokenManagerImpl manager = getInstance();
            // Hands the same shared object to initialize on every call, so repeated init calls
            // reach the instance that earlier get calls returned.
            manager.initialize(context, environment, callback, domain);
            return manager;
        }

        /**
         * Initializes the Token Manager with a custom token domain, which replaces the staging
         * endpoint in every host on STAGING.
         */
        public static BCTokenManager init(Context context, Environment environment, BCTokenResetCallback callback, BCDomain domain, String tokenDomain) throws BCTokenException {
            TokenManagerImpl manager = getInstance();
            // tokenDomain goes to initializeWithTokenDomain together with the same four values the
            // other domain overload passes.
            manager.initializeWithTokenDomain(context, environment, callback, domain, tokenDomain);
            return manager;
        }

        /**
         * Initializes the Token Manager with a given source of random bytes.
         */
        public static BCTokenManager init(Context context, Environment environment, BCTokenResetCallback callback, BCRandomMode randomMode) throws BCTokenException {
            TokenManagerImpl manager = getInstance();
            // Unlike the other two overloads, this one takes no BCDomain argument.
            manager.initializeWithRandomMode(context, environment, callback, randomMode);
            return manager;
        }
    }
}
