/*
 * Implements the token SDK's manager. Initialization builds the encrypted card storage, the
 * session state, the HTTPS client with its client certificate and the web-socket manager, and
 * keeps them in fields that later calls and the package's tasks (through the static accessors)
 * share. Most public operations first check synchronously, by throwing, that the SDK is in the
 * required state, that a network is connected and that the session is unlocked. They then run
 * their request on BCBackgroundTask's thread pool and report through handleResult or handleError
 * to the caller's callback. Web-socket events arrive through the payment-callback interface and
 * are stored by id so later approve, cancel and acknowledge calls can take them. Unlocking opens
 * the session and connects the web socket, while five wrong PINs or an explicit reset wipe the
 * wallet remotely when online and then locally.
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.FragmentActivity;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.Logger;
import at.privatra.sdk.core.network.BCNetworkUtil;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.token.libraries.com.sjl.util.Lib__Foreground;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal implementation of {@link BCTokenManager}.
 **/
final class TokenManagerImpl implements BCTokenManager, BCTokenWebSocketManager.BCTokenWebSocketPaymentCallback {

    /**
     * Log tag passed to every BCLog call in this class.
     */
    private static final String TAG = "BCTokenManager";

    /**
     * Number of consecutive failed unlocks that triggers a remote reset. The counter is kept
     * through getNumOfFailedUnlocks and setNumOfFailedUnlocks.
     */
    private static final int MAX_UNLOCK_ATTEMPTS = 5;

    /**
     * Key-store alias of the older client certificate for HTTPS; initializeSdk falls back to it
     * only when no entry exists under CERTIFICATE_EC_ALIAS.
     */
    private static final String CERTIFICATE_ALIAS = "at.privatra.sdk.token.BC_TOKEN_HTTPS";
    /**
     * Alias of the EC client key that migrateCertificate creates; once an entry exists here,
     * initializeSdk prefers it, which is why a failed migration deletes it again.
     */
    private static final String CERTIFICATE_EC_ALIAS = "at.privatra.sdk.token.BC_TOKEN_HTTPS_EC";
    /**
     * Passed as the first half of the web-socket client certificate spec; resetLocal deletes this
     * key-store entry, while the two HTTPS aliases are left alone there.
     */
    private static final String CERTIFICATE_X_SIGNED_ALIAS = "at.privatra.sdk.token.BC_TOKEN_X-SIGNED";
    /**
     * Alias of the key that card storage is built on; if it is missing while the preferences still
     * hold entries, initializeSdk clears them and reports an invalid key store.
     */
    private static final String CRYPTO_ALIAS = "at.privatra.sdk.token.BC_TOKEN_CRYPTO";
    /**
     * Preferences file that initializeSdk inspects and clears when the crypto key is gone.
     */
    private static final String SHARED_PREFS_NAME = "at.privatra.sdk.token.BCTokenSharedPreferences";


    // sdk passed parameters
    private Context context;
    /**
     * Overwritten on every initializeSdk call, even when setup already ran; getEnvironment returns
     * it and setCustomLegalProvider passes it on.
     */
    private BCTokenManager.Environment environment;
    /**
     * URANDOM unless initializeWithRandomMode chose otherwise; changePin builds its salt generator
     * from it and tasks read it through getRandomMode.
     */
    private BCRandomMode randomMode;

    /**
     * Rebuilt on each successful initializeSdk, so values set on it such as the SDK host must be
     * set again afterwards, which unlock does from the stored host.
     */
    private BCTokenHttpsClient restClient;

    /**
     * Created with this object as its callback, so payment events come back through the onPayment
     * and onRequest methods below; unlock and barcode requests connect it, lock disconnects it.
     */
    private BCTokenWebSocketManager webSocketManager;

    // key store holding the client certificate used for https
    private KeyStoreManager certificateStore;

    // storage for cards
    private BCTokenCardStorage cardStorage;

    /**
     * Holds the SDK state, access token, unlock status and pending requests; requireState reads
     * it, so initializeSdk must succeed before almost any other method runs.
     */
    private TokenSessionState sdkStorage;

    /**
     * Host callbacks; each is null until set, every forwarder checks for null and drops the event,
     * and each unregister method clears the field whatever instance it is given.
     */
    private BCTokenPaymentCallback paymentCallback;
    private BCTokenLoyalityCallback loyaltyCallback;
    private BCTokenResetCallback resetCallback;

    /**
     * Guards the one-time part of setup (context, reset callback, foreground listener, logger); it
     * is reset to false when setup throws so a later call runs it again.
     */
    private boolean initialized = false;

    /**
     * Does no work; one of the initialize methods has to run before the manager is usable.
     */
    protected TokenManagerImpl() {
    }

    private void migrateCertificate() {
        // Runs key migration and the security-mode fetch off the calling thread;
        // unlockWithPinInternal starts it after every successful unlock, and its result is
        // ignored.
        new BCBackgroundTask<Void, Void, Void>() {

            @Override
            protected final Void handleBackground(final Void[] params) throws Exception {
                // Only stores that are not EC yet are migrated; an EC store skips straight to the
                // security-mode check below.
                if (!certificateStore.isEcKey()) {
                    try {
                        // The new key is created under the EC alias before any server call, so on
                        // failure the catch block below has a partly made entry to delete.
                        final KeyStoreManager keyStoreManager = new KeyStoreManager(context, CERTIFICATE_EC_ALIAS, true);

                        // Server CA certificates are loaded from raw resources again so the
                        // requests below can verify the server.
                        KeyStoreManager.setServerCertificates(context.getResources().openRawResource(R.raw.privatra_root_ca_cert), context.getResources().openRawResource(R.raw.privatra_intermediate_ca_cert));

                        // Header signatures stay off unless the security-mode check below turns them
                        // back on. If migration fails, that check is skipped and they remain off.
                        sdkStorage.setUseHeaderSignature(false);

                        // fetch the certificate from the server
                        final String csr = CsrGenerator.createCsr(keyStoreManager);
                        // The order matters: rotateKey registers the CSR and returns the device
                        // id, and only that id lets fetchCertificate return the signed
                        // certificate.
                        final String deviceId = restClient.rotateKey(sdkStorage.getAccessToken(), csr).getDeviceId();
                        final ClientResponse clientResponse = restClient.fetchCertificate(sdkStorage.getAccessToken(), deviceId);
                        // With no certificate in the response nothing is switched: the old store
                        // stays, the EC check below fails and header signatures stay off.
                        if (clientResponse.getCertificate() != null) {
                            KeyStoreManager.setClientCertificate(clientResponse.getCertificate());
                            sdkStorage.setDeviceId(deviceId);
                            // Switching the field makes isEcKey true for the check below and hands
                            // the new store to tasks reading getCertificateStore.
                            certificateStore = keyStoreManager;


                            // HTTPS and web-socket traffic move to the EC alias together; the
                            // socket is then disconnected so its current connection does not keep
                            // the old certificate spec.
                            restClient.setCertificateAlias(CERTIFICATE_EC_ALIAS);

                            webSocketManager.setClientCertificateSpec(CERTIFICATE_X_SIGNED_ALIAS, CERTIFICATE_EC_ALIAS);
                            webSocketManager.disconnect(true);

                            BCLog.d(TAG, "Certificate successfully migrated.");
                        }
                    } catch (final Exception e) {
                        // Deletes the half-made EC entry; without this, the next initializeSdk
                        // would find the EC alias and pick a key that has no client certificate.
                        try {
                            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                            keyStore.load(null);
                            keyStore.deleteEntry(CERTIFICATE_EC_ALIAS);
                        } catch (final Exception ex) {
                            // ignore
                        }
                        BCLog.e(TAG, "Failed to migrate certificate.");
                    }
                }

                // Reached both right after a successful migration and for stores that were already
                // EC, so header signatures are refreshed on every unlock.
                if (certificateStore.isEcKey()) {
                    try {
                        // The server's security mode decides whether request headers are signed
                        // from now on.
                        final BCTokenDtoSecurityMode securityMode = restClient.fetchSecurityMode(sdkStorage.getAccessToken());
                        sdkStorage.setUseHeaderSignature(securityMode.isSignature());
                    } catch (final Exception e) {
                        // Any error while fetching the security mode leaves header signatures disabled.
                        sdkStorage.setUseHeaderSignature(false);
                    }
                }

                // Nothing is returned; handleResult ignores the result.
                return null;
            }

            @Override
            protected final void handleResult(final Void result) {
                // NOP
            }

            @Override
            protected final void handleError(final Exception e) {
                // Exceptions that escape handleBackground are only logged; the unlock that started
                // the migration has already reported its result.
                BCLog.e(TAG, e.getMessage());
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @NonNull
    private BCCardMenu createPlaceholderCardMenu() {
        // Stays "-" when getPrivaTraID throws, for example when the SDK is not registered.
        String bcId = "-";
        try {
            bcId = getPrivaTraID();
        } catch (final Exception ignored) {
        }
        // One section with the ID, a fixed name and image link and an empty item list, and null
        // for the second argument; used when menus cannot be loaded.
        return new BCCardMenu(
                new BCCardMenuSection(
                        bcId,
                        "Examplepay",
                        "https://assets.example/v2/images/issuers/default/square_x3.png",
                        new LinkedList<>()
                ),
                null
        );
    }

    /**
     * Default setup: no token domain and URANDOM randomness.
     */
    protected final void initialize(final Context context, final BCTokenManager.Environment environment, @NonNull final BCTokenResetCallback callback, final BCDomain domain) throws BCTokenException {
        initializeSdk(context, environment, callback, domain, null, BCRandomMode.URANDOM);
    }

    /**
     * Same as initialize but with a token domain for the HTTPS client and web socket.
     */
    protected final void initializeWithTokenDomain(final Context context, final BCTokenManager.Environment environment, @NonNull final BCTokenResetCallback callback, final BCDomain domain, final String tokenDomain) throws BCTokenException {
        initializeSdk(context, environment, callback, domain, tokenDomain, BCRandomMode.URANDOM);
    }

    /**
     * Uses the BCE domain and no token domain, letting the caller choose the random mode.
     */
    protected final void initializeWithRandomMode(final Context context, final BCTokenManager.Environment environment, @NonNull final BCTokenResetCallback callback, final BCRandomMode randomMode) throws BCTokenException {
        initializeSdk(context, environment, callback, BCDomain.BCE, null, randomMode);
    }

    /**
     * Initializes the private fields used for network communication, etc.
     *
     * @param context     context of the host activity
     * @param environment environment to connect to
     * @throws BCTokenException exception will be thrown if the SDK does not initialize successfully
     */
    private void initializeSdk(final Context context, final BCTokenManager.Environment environment, @NonNull final BCTokenResetCallback callback, final BCDomain domain, @Nullable final String tokenDomain, final BCRandomMode randomMode) throws BCTokenException {
        // The NonNull annotation is not enforced at run time, so a null callback is rejected here
        // before any field changes.
        if (callback == null) {
            throw new BCTokenException("Passing 'null' argument to parameter annotated as @NonNull.");
        }
        // These two are set before the initialized check, so a repeated call updates them even
        // though the one-time setup below is skipped.
        this.environment = environment;
        this.randomMode = randomMode;

        // Only the first call (or the first after a failed one) stores the context and reset
        // callback, registers the listener and installs the logger; later calls keep the first
        // ones.
        if (!initialized) {
            initialized = true;

            this.context = context;
            this.resetCallback = callback;

            // register listener to foreground/background changes
            try {
                // Locks the session whenever the app goes to the background, so the host must
                // unlock again on return.
                Lib__Foreground.get(context).addListener(new Lib__Foreground.Listener() {
                    @Override
                    public final void onBecameForeground() {
                        // NOP
                    }

                    @Override
                    public final void onBecameBackground() {
                        // sdkStorage is read when the event fires, not at registration, so the
                        // instance from the latest initializeSdk is used; a new SDK has nothing to
                        // lock.
                        if (sdkStorage.getSdkState() != BCSdkState.SDK_NEW) {
                            try {
                                // lock disconnects the web socket, cancels fingerprint use and
                                // clears the session.
                                TokenManagerImpl.this.lock();
                                BCLog.e(TAG, "Successfully locked token sdk when app goes to background.");
                            } catch (final BCTokenException e) {
                                BCLog.e(TAG, "Failed to lock token sdk when app goes to background.");
                            }
                        }
                    }
                });
            } catch (final IllegalStateException e) {
                // Setup continues without the listener, so the automatic lock on backgrounding
                // does not happen in this case.
                BCLog.e(TAG, "Failed start foreground/background manager - cannot obtain the application context.");
            }
            // The log level comes from the environment of the first successful setup; later calls
            // with another environment do not change it.
            final Logger logDelegate = new Logger();
            logDelegate.setLogLevel(environment.getLogLevel());
            BCLog.setLogger(logDelegate);
        }

        // clear shared preferences if the crypto key has been wiped.
        boolean invalidKeyStore = false;
        // Any exception in this block marks the SDK uninitialized and is rethrown wrapped, so
        // callers see one exception type.
        try {
            final SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            // A missing crypto key with stored preferences means the stored data belongs to a key
            // that no longer exists; a fresh install has empty preferences and is not reported.
            if (!KeyStoreManager.hasKey(CRYPTO_ALIAS) && sp.getAll().size() > 0) {
                sp.edit().clear().apply();
                invalidKeyStore = true;
            }
            // Card storage and session state are rebuilt on every call; the session state is
            // constructed from the card storage, so this order is required.
            final KeyStoreManager keyStoreManager = new KeyStoreManager(context, CRYPTO_ALIAS, false);
            this.cardStorage = BCTokenCardStorage.getInstance(context, keyStoreManager, randomMode);
            this.sdkStorage = new TokenSessionState(this.context, cardStorage);

            // The HTTPS client shares the session state, from which it can read the access token
            // and header-signature setting.
            this.restClient = new BCTokenHttpsClient(context, environment, tokenDomain, domain, sdkStorage);

            // Example: after a migration the EC alias exists, so both the certificate store and
            // the HTTPS and web-socket clients use it; otherwise the older alias is used.
            final String certificateAlias = KeyStoreManager.hasKey(CERTIFICATE_EC_ALIAS) ? CERTIFICATE_EC_ALIAS : CERTIFICATE_ALIAS;
            this.certificateStore = new KeyStoreManager(context, certificateAlias, true);

            // Server CA certificates must be registered before the clients built here make any
            // request.
            KeyStoreManager.setServerCertificates(this.context.getResources().openRawResource(R.raw.privatra_root_ca_cert), this.context.getResources().openRawResource(R.raw.privatra_intermediate_ca_cert));

            restClient.setCertificateAlias(certificateAlias);
            // This manager is passed as the web socket's callback, tying incoming events to the
            // forwarders below.
            this.webSocketManager = BCTokenWebSocketManager.Builder.create(context, environment, tokenDomain, domain, sdkStorage, this);
            this.webSocketManager.setClientCertificateSpec(CERTIFICATE_X_SIGNED_ALIAS, certificateAlias);
        } catch (final Exception e) {
            BCLog.e(TAG, e.getMessage());
            // Resetting the flag lets the next call repeat the one-time setup, including
            // registering the foreground listener again.
            initialized = false;

            throw new BCTokenException("Failed to initialize TokenSDK!", e);
        }

        // Reported only after setup finished without an exception, so the host's callback can
        // already call the manager.
        if (invalidKeyStore) {
            /* Callback must be notified */
            this.resetCallback.onResetInvalidKeystore();
        }
    }

    /**
     * True after the one-time setup ran and the following setup did not throw.
     */
    protected final boolean isInitialized() {
        return initialized;
    }

    // Accessors for the tasks in this package.

    static BCTokenHttpsClient getRestClient(final TokenManagerImpl manager) {
        // Static package accessors let the task classes such as RegisterTokenTask and
        // TokenBackgroundTask reach the manager's private state without public getters.
        return manager.restClient;
    }

    static TokenSessionState getSdkStorage(final TokenManagerImpl manager) {
        return manager.sdkStorage;
    }

    static BCTokenCardStorage getCardStorage(final TokenManagerImpl manager) {
        return manager.cardStorage;
    }

    static KeyStoreManager getCertificateStore(final TokenManagerImpl manager) {
        return manager.certificateStore;
    }

    static BCRandomMode getRandomMode(final TokenManagerImpl manager) {
        return manager.randomMode;
    }

    static BCTokenWebSocketManager getWebSocketManager(final TokenManagerImpl manager) {
        return manager.webSocketManager;
    }

    /**
     * Lets tasks recheck the state; it throws BCTokenNotAllowedException when the current state
     * matches none of the given ones.
     */
    static void checkSdkState(final TokenManagerImpl manager, final BCSdkState... states) throws BCTokenException {
        manager.requireState(states);
    }

    /**
     * Performs remote cleanup of the device
     */
    private void resetRemote(final boolean triggerEvent) throws BCTokenException {
        // Online, the wallet is deleted on the server first and local data is cleared after the
        // request either succeeds or fails; offline, only local data is cleared and the server
        // wallet stays.
        if (BCNetworkUtil.isNetworkConnected(this.context)) {
            new BCBackgroundTask<Void, Void, Boolean>() {
                @Override
                protected final Boolean handleBackground(final Void[] params)
                        throws Exception {
                    // After too many wrong PINs the session is locked: the request is then signed only.
                    restClient.deleteWallet(sdkStorage.isUnlocked() ? sdkStorage.getAccessToken() : "");
                    return true;
                }

                @Override
                protected final void handleError(final Exception e) {
                    BCLog.e(TAG, e.getMessage());
                    // Local cleanup runs even when the server call failed, so a reset always ends
                    // with local data cleared or an onError.
                    resetLocal(triggerEvent);
                }

                @Override
                protected final void handleResult(final Boolean result) {
                    // The returned flag is not read; success and failure lead to the same local
                    // cleanup.
                    resetLocal(triggerEvent);
                }
            }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
        } else {
            resetLocal(triggerEvent);
        }
    }

    /**
     * Cleans up the local keystore and preferences, cards are not removed from server
     */
    private void resetLocal(final boolean triggerEvent) {
        // Clears the session and card storage and deletes the X-signed certificate entry, the only
        // key-store entry removed here; triggerEvent decides whether the reset callback hears
        // about it.
        try {
            sdkStorage.clear(true);
            cardStorage.clearStorage();
            try {
                final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // A missing entry or key-store error is ignored so that the reset callback is
                // still notified.
                keyStore.deleteEntry(CERTIFICATE_X_SIGNED_ALIAS);
            } catch (final Exception e) {
                //ignore
            }

            // False for resetWithoutNotification, which silences both onReset and the onError
            // below.
            if (this.resetCallback != null && triggerEvent) {
                this.resetCallback.onReset();
            }
        } catch (final Exception e) {
            BCLog.e(TAG, e.getMessage());
            if (this.resetCallback != null && triggerEvent) {
                this.resetCallback.onError(new BCTokenInternalException());
            }
        }
    }

    /**
     * Null-safe helper for tasks; it always reports true.
     */
    static void notifyResult(final BCTokenResultCallback<Boolean> callback) {
        if (callback != null) {
            callback.onResult(true);
        }
    }

    /**
     * Checks if the device is connected to a network
     *
     * @throws BCTokenNoNetworkException exception will be thrown if there is no network connection available
     */
    private void checkNetworkConnection() throws BCTokenException {
        // Offline calls fail synchronously with BCTokenNoNetworkException before any task is
        // started.
        if (!BCNetworkUtil.isNetworkConnected(this.context)) {
            throw new BCTokenNoNetworkException();
        }
    }

    /**
     * Checks if the SDK is in a valid state to interact with it
     *
     * @param requiredState required state to accept the call
     * @throws BCTokenException exception will be thrown if the SDK is not in one of the required states
     */
    private void requireState(@NonNull final BCSdkState... requiredState) throws BCTokenException {
        // Enum compareTo returns 0 only for the same constant, so this is an identity match; with
        // no states given the loop is empty and the call always throws.
        final BCSdkState currentState = this.sdkStorage.getSdkState();
        for (final BCSdkState state : requiredState) {
            if (currentState.compareTo(state) == 0) {
                return;
            }
        }

        throw new BCTokenNotAllowedException();
    }

    /**
     * Sets up the pin, optionally with a migration code
     */
    private void setupPinInternal(@NonNull final byte[] pin, final String sdkHost, final String hostAppUserId, final boolean biometricSupport, final byte[] migrationCode, @NonNull final BCTokenResultCallback<Boolean> callback) throws BCTokenException {
        // Setup is allowed only on a new SDK and needs a network; the checks throw synchronously
        // before the task starts.
        requireState(BCSdkState.SDK_NEW);
        checkNetworkConnection();

        // Only a minimum length of 4 bytes is enforced: a 3-byte PIN is rejected, while a 36-byte
        // generated PIN passes.
        if (pin.length < 4) {
            throw new BCTokenInvalidPinLengthException();
        }

        // The host is set on the HTTPS client before the registration task sends any request.
        this.restClient.setSdkHost(sdkHost);
        new RegisterTokenTask(this, hostAppUserId, pin, biometricSupport, sdkHost, migrationCode, callback).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void postQRCode(@NonNull final String appCustomData, @NonNull final BCTokenResultCallback<BCTokenQRCodeResponse> callback) throws BCTokenException {
        // Delegates with an empty merchant name and no mini app id.
        postQRCode(appCustomData, "", null, callback);
    }

    @Override
    public final void postQRCode(@NonNull final String appCustomData, @Nullable final String displayMerchant, @NonNull final BCTokenResultCallback<BCTokenQRCodeResponse> callback) throws BCTokenException {
        // Delegates with no mini app id.
        postQRCode(appCustomData, displayMerchant, null, callback);
    }

    @Override
    public final void postQRCode(@NonNull final String appCustomData, @Nullable final String displayMerchant, @Nullable final String miniAppId, @NonNull final BCTokenResultCallback<BCTokenQRCodeResponse> callback) throws BCTokenException {
        // State, network and unlock checks all throw synchronously; only the request itself runs
        // in the background.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        this.sdkStorage.checkUnlocked();

        // An empty custom-data string fails through the callback with BCTokenNotAllowedException
        // and no request is sent.
        if (!TextUtils.isEmpty(appCustomData)) {
            new BCBackgroundTask<Void, Void, BCTokenQRCodeResponse>() {
                @Override
                protected final BCTokenQRCodeResponse handleBackground(final Void[] params) throws Exception {
                    return restClient.requestQrCode(sdkStorage.getAccessToken(), appCustomData, displayMerchant, miniAppId);
                }

                @Override
                protected final void handleResult(final BCTokenQRCodeResponse result) {
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }

                @Override
                protected final void handleError(final Exception e) {
                    BCLog.e(TAG, e.getMessage());
                    if (callback != null) {
                        // Every failure of the request is reported through CallbackNotifier,
                        // whatever the exception.
                        CallbackNotifier.notifyError(callback);
                    }
                }
            }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
        } else {
            if (callback != null) {
                callback.onError(new BCTokenNotAllowedException());
            }
        }
    }

    @Override
    public final void approvePayment(@NonNull final String jwt, @NonNull final String appCustomData, @NonNull final BCTokenApproveResultCallback paymentCallback) throws BCTokenException {
        // Same synchronous checks as postQRCode; here the JWT must be non-empty instead of the
        // custom data.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        this.sdkStorage.checkUnlocked();

        if (!TextUtils.isEmpty(jwt)) {
            new BCBackgroundTask<Void, Void, CodeResponse>() {
                @Override
                protected final CodeResponse handleBackground(final Void[] params) throws Exception {
                    // Sends the JWT and custom data with the fixed value 0 and the "APPROVED"
                    // status.
                    return restClient.approveOrder(sdkStorage.getAccessToken(), 0, appCustomData, jwt, "APPROVED");
                }

                @Override
                protected final void handleResult(final CodeResponse result) {
                    if (paymentCallback != null) {
                        // Both values of the response are passed to the callback, the barcode
                        // first.
                        paymentCallback.onResult(result.getBarcode(), result.getCode());
                    }
                }

                @Override
                protected final void handleError(final Exception e) {
                    BCLog.e(TAG, e.getMessage());
                    if (paymentCallback != null) {
                        paymentCallback.onError(new BCTokenInternalException());
                    }
                }
            }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
        } else {
            if (paymentCallback != null) {
                paymentCallback.onError(new BCTokenNotAllowedException());
            }
        }
    }

    @Override
    public final void hasOnboardedCards(final String sdkHost, @NonNull final BCTokenResultCallback<Boolean> callback) {
        // With no callback there is nobody to report to, so nothing is done; this method throws no
        // checked exception.
        if (callback == null) return;

        // An unregistered SDK answers false at once without a request; no network check is made
        // here, so offline calls reach handleError.
        if (sdkStorage.getSdkState() != BCSdkState.SDK_REGISTERED) {
            callback.onResult(false);
        } else {
            new BCBackgroundTask<Void, Void, Integer>() {
                @Override
                protected final Integer handleBackground(final Void[] params) throws Exception {
                    // getPrivaTraID is called on the background thread; if it throws, handleError
                    // reports the stored flag.
                    return restClient.fetchOnboardedCardsCount(sdkHost, getPrivaTraID()).getCount();
                }

                @Override
                protected final void handleResult(final Integer result) {
                    // Example: a count of 0 gives false and 3 gives true; the answer is stored so
                    // later offline calls can fall back to it.
                    final boolean hasOnboardedCards = result > 0;
                    cardStorage.setHasOnboardedCards(hasOnboardedCards);
                    callback.onResult(hasOnboardedCards);
                }

                @Override
                protected final void handleError(final Exception e) {
                    BCLog.e(TAG, e.getMessage());
                    // Falls back to the flag from the last successful check or from getCards.
                    callback.onResult(cardStorage.hasOnboardedCards());
                }
            }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public final String getActiveUserId() throws BCTokenException {
        // Only host apps whose package name starts with the fixed prefix may read this id; all
        // others get BCTokenNotAllowedException.
        if (context.getPackageName().startsWith("com.spt.privatra")) {
            requireState(BCSdkState.SDK_REGISTERED);
            return sdkStorage.getActiveUserId();
        } else {
            throw new BCTokenNotAllowedException();
        }
    }

    @Override
    public final String getPrivaTraID() throws BCTokenException {
        // Throws BCTokenNotAllowedException unless the SDK is registered.
        requireState(BCSdkState.SDK_REGISTERED);
        return sdkStorage.getPrivatraId();
    }

    @Override
    public final void setupPin(@NonNull final byte[] pin, final String sdkHost, final boolean biometricSupport, @NonNull final BCTokenResultCallback<Boolean> callback) throws BCTokenException {
        // No host-app user id and no migration code.
        setupPinInternal(pin, sdkHost, null, biometricSupport, null, callback);
    }

    @Override
    public final void setupPin(@NonNull final byte[] pin, final String sdkHost, final String hostAppUserId, final boolean biometricSupport, @NonNull final BCTokenResultCallback<Boolean> callback) throws BCTokenException {
        // No migration code.
        setupPinInternal(pin, sdkHost, hostAppUserId, biometricSupport, null, callback);
    }

    @Override
    public final void setupPin(@NonNull final byte[] pin, final String sdkHost, final String hostAppUserId, final boolean biometricSupport, final byte[] migrationCode, @NonNull final BCTokenResultCallback<Boolean> callback) throws BCTokenException {
        // Passes every argument through to setupPinInternal.
        setupPinInternal(pin, sdkHost, hostAppUserId, biometricSupport, migrationCode, callback);
    }

    @Override
    public final void setupSDKWithBiometricsOnly(final String sdkHost, @NonNull final BCTokenResultCallback<Boolean> callback) throws BCTokenException {
        final byte[] pin;
        try {
            // A random UUID string serves as the PIN: 36 UTF-8 bytes, so it passes the length
            // check and sets no PIN-length unlock type; it is never handed back to the caller.
            pin = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        } catch (final Exception e) {
            throw new BCTokenException("Failed to generate pin.");
        }
        // Biometric support is forced on, because the generated PIN is not known to the user.
        setupPinInternal(pin, sdkHost, null, true, null, callback);
    }

    @Override
    public final void approvePayment(final long transactionId, @NonNull final String jwt, final int installmentPlanId, @NonNull final BCTokenResultCallback<Boolean> callback) throws BCTokenException {
        // Approving needs a registered, online and unlocked SDK; these checks throw synchronously.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        this.sdkStorage.checkUnlocked();

        // The request was stored by onRequestPaymentConfirmation or
        // onRequestMerchantTokenConfirmation under the same transaction id.
        final TokenRequest tokenRequest = this.sdkStorage.takePendingRequest(transactionId);
        // An unknown transaction id, or one already taken, fails through the callback with
        // BCTokenNotAllowedException.
        if (tokenRequest == null) {
            if (callback != null) {
                callback.onError(new BCTokenNotAllowedException());
            }
        } else {
            // Approval passes no JWT, the plan id and 1; cancelPayment passes its JWT, 0 and 2.
            new TokenBackgroundTask(this, null, tokenRequest, installmentPlanId, 1, callback).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public final void cancelPayment(final long transactionId, @NonNull final String jwt, @NonNull final BCTokenResultCallback<Boolean> callback) throws BCTokenException {
        // Same synchronous checks as approvePayment.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        this.sdkStorage.checkUnlocked();

        final TokenRequest tokenRequest = this.sdkStorage.takePendingRequest(transactionId);
        if (tokenRequest == null) {
            if (callback != null) {
                callback.onError(new BCTokenNotAllowedException());
            }
        } else {
            // Cancelling passes the JWT with plan id 0 and 2, where approval passes null, the plan
            // id and 1.
            new TokenBackgroundTask(this, jwt, tokenRequest, 0, 2, callback).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public final void approveMerchantTokenRequest(final long transactionId, @NonNull final BCTokenResultCallback<Boolean> callback) throws BCTokenException {
        // Same checks as approvePayment, for merchant-token confirmations.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        this.sdkStorage.checkUnlocked();

        final TokenRequest tokenRequest = this.sdkStorage.takePendingRequest(transactionId);
        if (tokenRequest == null) {
            if (callback != null) {
                callback.onError(new BCTokenNotAllowedException());
            }
        } else {
            // TokenUpdateTask gets 1 here and 2 in cancelMerchantTokenRequest.
            new TokenUpdateTask(this, tokenRequest, 1, callback).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public final void cancelMerchantTokenRequest(final long transactionId, @NonNull final BCTokenResultCallback<Boolean> callback) throws BCTokenException {
        // Same checks as approveMerchantTokenRequest.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        this.sdkStorage.checkUnlocked();

        final TokenRequest tokenRequest = this.sdkStorage.takePendingRequest(transactionId);
        if (tokenRequest == null) {
            if (callback != null) {
                callback.onError(new BCTokenNotAllowedException());
            }
        } else {
            // Same task as approval but with 2.
            new TokenUpdateTask(this, tokenRequest, 2, callback).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public final void changePin(@NonNull final byte[] oldPin, @NonNull final byte[] pin, final boolean useBiometrics, @NonNull final BCTokenResultCallback<Boolean> callback) throws BCTokenException {
        // Only the new PIN's length is checked; the old PIN is checked by unlocking with it below.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        if (pin.length < 4) {
            throw new BCTokenInvalidPinLengthException();
        }
        // Unlocks with the old PIN. A wrong old PIN is refused (an unlocked session keeps its key)
        // and throws BCTokenSDKLockedException, the exception a wrong PIN gets at unlock.
        if (!sdkStorage.setSessionKey(oldPin, useBiometrics)) {
            throw new BCTokenSDKLockedException();
        }

        new BCBackgroundTask<Void, Void, Boolean>() {
            @Override
            protected final Boolean handleBackground(final Void[] params) throws Exception {
                // Local copies of the shared fields used by the task.
                final TokenSessionState tokenSessionState = sdkStorage;
                final BCRandomMode randomMode = TokenManagerImpl.this.randomMode;

                // The session is checked again on the background thread because it can be locked
                // in the meantime, for example by the background listener.
                tokenSessionState.checkUnlocked();

                // BCTokenSecurePRNG.apply runs before the generator is created; the generator then
                // fills a 16-byte salt.
                BCTokenSecurePRNG.apply();
                final BCTokenSecurePRNG.LinuxPRNGSecureRandom SECURE_RND = new BCTokenSecurePRNG.LinuxPRNGSecureRandom(randomMode);
                final byte[] tokenNewSalt = new byte[16];
                SECURE_RND.engineNextBytes(tokenNewSalt);

                sdkStorage.checkUnlocked();
                // digest(pin) appends the PIN to the salt, so the hash is SHA-256 over salt then
                // PIN: a 16-byte salt and a 4-byte PIN give 20 input bytes and a 32-byte hash.
                final MessageDigest pinDigest = MessageDigest.getInstance("SHA-256");
                pinDigest.reset();
                pinDigest.update(tokenNewSalt);
                final byte[] newPinHash = pinDigest.digest(pin);

                // The server secret is rotated before the local key changes; if this call throws,
                // handleError reports it and the old PIN stays valid locally.
                restClient.rotateWalletSecret(sdkStorage.getAccessToken(), sdkStorage.hashNonce(), newPinHash);
                // The callback gets whatever changeSessionKey returns.
                return sdkStorage.changeSessionKey(pin, useBiometrics, tokenNewSalt);
            }

            @Override
            protected final void handleResult(final Boolean result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }

            @Override
            protected final void handleError(final Exception e) {
                BCLog.e(TAG, e.getMessage());
                if (callback != null) {
                    CallbackNotifier.notifyError(callback);
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void reset() throws BCTokenException {
        // Resets remotely when online, then locally, and notifies the reset callback.
        resetRemote(true);
    }

    @Override
    public final void resetWithoutNotification() throws BCTokenException {
        // Same reset but the reset callback is not notified of success or failure.
        resetRemote(false);
    }

    @Override
    public final void onPaymentDidSucceed(@NonNull final String cardId, final int amount, final String currency, final String currencySymbol, final String merchantName) {
        // Web-socket payment results are forwarded only when a payment callback is registered.
        if (paymentCallback != null) {
            paymentCallback.onPaymentDidSucceed(cardId, amount, currency, currencySymbol, merchantName);
        }
    }

    @Override
    public final void onPaymentDidFail(@NonNull final String cardId, final int amount, final String currency, final String currencySymbol, final String merchantName) {
        // Failures are forwarded like successes, with the same fields.
        if (paymentCallback != null) {
            paymentCallback.onPaymentDidFail(cardId, amount, currency, currencySymbol, merchantName);
        }
    }

    @Override
    public final void onRequestMerchantTokenConfirmation(@NonNull final String cardId, final long transactionId, final String headerMessage, @NonNull final TokenRequest tokenRequest) {
        // Stored before forwarding and even without a callback, so a later approve or cancel call
        // can take it by transaction id.
        this.sdkStorage.putPendingRequest(transactionId, tokenRequest);
        if (paymentCallback != null) {
            paymentCallback.onRequestMerchantTokenConfirmation(cardId, transactionId, headerMessage, tokenRequest.getAmount(), tokenRequest.getCurrency(), tokenRequest.getCurrencySymbol(), tokenRequest.getMerchantName());
        }
    }

    @Override
    public final void onRequestPaymentConfirmation(@NonNull final String cardId, final long transactionId, @NonNull final TokenRequest tokenRequest, final BCTransactionType transactionType) {
        // Stored the same way so approvePayment and cancelPayment can find the request; the
        // confirmation is forwarded with false as its third argument.
        this.sdkStorage.putPendingRequest(transactionId, tokenRequest);
        if (paymentCallback != null) {
            paymentCallback.onRequestPaymentConfirmation(cardId, transactionId, false, tokenRequest.getAmount(), tokenRequest.getCurrency(), tokenRequest.getCurrencySymbol(), tokenRequest.getMerchantName(), tokenRequest.isTipsAllowed(), tokenRequest.getTipHints(), transactionType);
        }
    }

    @Override
    public final void onTokenBurned(@NonNull final String token, final boolean isFinal) {
        // Forwarded as is when a payment callback exists.
        if (this.paymentCallback != null) {
            this.paymentCallback.onTokenBurned(token, isFinal);
        }
    }

    @Override
    public final void onMerchantTokenUpdate(@NonNull final BCMerchantTokenMessage message) {
        // Forwarded as is when a payment callback exists.
        if (paymentCallback != null) {
            paymentCallback.onMerchantTokenUpdate(message);
        }
    }

    @Override
    public final void onReceiveLoyaltyNotification() {
        // Loyalty events go to the separate loyalty callback.
        if (loyaltyCallback != null) {
            loyaltyCallback.onReceiveLoyaltyNotification();
        }
    }

    @Override
    public final void onReceiveNotification(@NonNull final String cardId, final long notificationId, @NonNull final NotificationData notificationData) {
        // Stored so acknowledgeNotification can take it by id; only body, title and type are
        // forwarded.
        sdkStorage.putPendingNotification(notificationId, notificationData);
        if (paymentCallback != null) {
            paymentCallback.onReceiveNotification(cardId, notificationId, notificationData.getBody(), notificationData.getTitle(), notificationData.getType());
        }
    }

    @Override
    public final boolean lock() throws BCTokenException {
        // Needs no state check; the socket is dropped, fingerprint use cancelled and the session
        // cleared, and the method returns true whenever it does not throw.
        this.webSocketManager.disconnect(false);
        this.sdkStorage.getFingerprintManager().cancel();
        this.sdkStorage.clear(true);
        return true;
    }

    @Override
    public final void unlockWithPin(@NonNull final byte[] pin, final boolean useBiometrics, @NonNull final BCTokenResultCallback<Boolean> callback) throws BCTokenException {
        // A PIN unlock: biometric is false, so the unlock type follows the PIN length.
        this.unlockWithPinInternal(pin, useBiometrics, false, callback);
    }

    /**
     * Tries to unlock, resets the SDK after too many failed attempts
     */
    private void unlockWithPinInternal(@NonNull final byte[] pin, final boolean useBiometrics, final boolean biometric, @NonNull final BCTokenResultCallback<Boolean> callback) throws BCTokenException {
        // Only the state is checked synchronously; no network is required to unlock.
        requireState(BCSdkState.SDK_REGISTERED);

        new BCBackgroundTask<Void, Void, Boolean>() {
            @Override
            protected final Boolean handleBackground(final Void[] params) throws Exception {
                // False means the PIN does not open the session key.
                if (sdkStorage.setSessionKey(pin, useBiometrics)) {
                    // clear biometrics
                    sdkStorage.getFingerprintManager().cancel();

                    // reset failed unlock counter
                    sdkStorage.setNumOfFailedUnlocks(0);
                    // restClient is rebuilt on every initializeSdk, so the host saved at setup is
                    // applied again before requests.
                    restClient.setSdkHost(sdkStorage.getSdkHost());
                    try {
                        // The state is rechecked because it can change before this background step
                        // runs; a failure only skips connecting.
                        requireState(BCSdkState.SDK_REGISTERED);
                        webSocketManager.connect();
                    } catch (final BCTokenException e) {
                        // ignore
                    }

                    // Starts a separate task on each successful unlock; for an EC store it only
                    // refreshes the security mode.
                    migrateCertificate();

                    // migrate security
                    cardStorage.migrateSecurity(pin);

                    // Example: biometrics give TouchId, a 6-byte PIN gives Pin6, and a 5-byte or
                    // 36-byte PIN leaves the stored unlock type unchanged.
                    if (biometric) {
                        sdkStorage.setUnlockType(BCUnlockType.BCUnlockTypeTouchId);
                    } else {
                        if (pin.length == 4) {
                            sdkStorage.setUnlockType(BCUnlockType.BCUnlockTypePin4);
                        } else if (pin.length == 6) {
                            sdkStorage.setUnlockType(BCUnlockType.BCUnlockTypePin6);
                        } else if (pin.length == 8) {
                            sdkStorage.setUnlockType(BCUnlockType.BCUnlockTypePin8);
                        }
                    }
                    // handleResult turns true into onResult(true).
                    return true;
                } else {
                    // Clears the session with false, where lock and resetLocal pass true.
                    sdkStorage.clear(false);
                    // Example with 5 attempts: the 4th failure stores 4 and returns; the 5th
                    // stores 5, reaches the limit and starts a remote reset that wipes the wallet.
                    final int newValue = sdkStorage.getNumOfFailedUnlocks() + 1;
                    sdkStorage.setNumOfFailedUnlocks(newValue);
                    if (newValue >= getNumOfMaxUnlockAttempts()) {
                        // Started from the background thread; resetRemote launches its own task,
                        // or resets locally at once when offline.
                        resetRemote(true);
                    }
                    // A wrong PIN is reported as BCTokenSDKLockedException rather than a plain
                    // false result.
                    return false;
                }
            }

            @Override
            protected final void handleResult(final Boolean result) {
                if (callback != null) {
                    if (result) {
                        callback.onResult(true);
                    } else {
                        callback.onError(new BCTokenSDKLockedException());
                    }
                }
            }

            @Override
            protected final void handleError(final Exception e) {
                BCLog.e(TAG, e.getMessage());
                if (callback != null) {
                    // Exceptions thrown during unlock, including from migrateSecurity, are
                    // reported through CallbackNotifier.
                    CallbackNotifier.notifyError(callback);
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final int getNumOfMaxUnlockAttempts() {
        // Fixed at MAX_UNLOCK_ATTEMPTS.
        return MAX_UNLOCK_ATTEMPTS;
    }

    @Override
    public final int getNumOfFailedUnlocks() throws BCTokenException {
        // Readable only once registered.
        requireState(BCSdkState.SDK_REGISTERED);
        return this.sdkStorage.getNumOfFailedUnlocks();
    }

    /**
     * Success is reported first through onAuthenticationSucceeded. The PIN from the fingerprint
     * manager then runs through the normal unlock with useBiometrics true and the biometric unlock
     * type. onFailed messages are wrapped with code -1.
     */
    @Override
    public final void unlockWithFingerprint(@NonNull final BCTokenFingerprintCallback callback) throws BCTokenException {
        // The state is checked before authentication starts, so an unregistered SDK throws instead
        // of prompting.
        requireState(BCSdkState.SDK_REGISTERED);

        sdkStorage.getFingerprintManager().authenticateWithFingerprint(new BCTokenFingerprintManager.FingerprintCallback() {
            @Override
            public final void onAuthenticated(final byte[] pin) {
                if (callback != null) {
                    callback.onAuthenticationSucceeded();
                }
                try {
                    // unlockWithPinInternal may throw synchronously if the state changed after the
                    // prompt, which is reported as an unlock error.
                    unlockWithPinInternal(pin, true, true, new BCTokenResultCallback<Boolean>() {
                        @Override
                        public final void onError(final BCTokenException exception) {
                            if (callback != null) {
                                callback.onUnlockError(exception);
                            }
                        }

                        @Override
                        public final void onResult(final Boolean result) {
                            if (callback != null) {
                                callback.onUnlockResult(result);
                            }
                        }
                    });
                } catch (final BCTokenException exception) {
                    if (callback != null) {
                        callback.onUnlockError(exception);
                    }
                }
            }

            @Override
            public final void onError(final BCTokenFingerprintException exception) {
                if (callback != null) {
                    callback.onAuthenticationError(exception);
                }
            }

            @Override
            public final void onFailed(final String message) {
                if (callback != null) {
                    // Failure messages are wrapped with code -1 for the host.
                    callback.onAuthenticationFailed(new BCTokenFingerprintException(-1, message));
                }
            }
        });
    }

    @Override
    public final void unlockWithBiometric(@NonNull final FragmentActivity activity, @NonNull final BCBiometricPromptInfo promptInfo, @NonNull final BCTokenFingerprintCallback callback) throws BCTokenException {
        // Same flow as unlockWithFingerprint but shown through a biometric prompt on the given
        // activity.
        requireState(BCSdkState.SDK_REGISTERED);

        sdkStorage.getFingerprintManager().authenticateWithBiometric(activity, promptInfo, new BCTokenFingerprintManager.FingerprintCallback() {
            @Override
            public final void onAuthenticated(final byte[] pin) {
                if (callback != null) {
                    callback.onAuthenticationSucceeded();
                }
                try {
                    // The PIN released by the prompt goes through the normal unlock as a biometric
                    // unlock.
                    unlockWithPinInternal(pin, true, true, new BCTokenResultCallback<Boolean>() {
                        @Override
                        public final void onError(final BCTokenException exception) {
                            if (callback != null) {
                                callback.onUnlockError(exception);
                            }
                        }

                        @Override
                        public final void onResult(final Boolean result) {
                            if (callback != null) {
                                callback.onUnlockResult(result);
                            }
                        }
                    });
                } catch (final BCTokenException exception) {
                    // A synchronous state failure is reported like any other unlock error.
                    if (callback != null) {
                        callback.onUnlockError(exception);
                    }
                }
            }

            @Override
            public final void onError(final BCTokenFingerprintException exception) {
                if (callback != null) {
                    callback.onAuthenticationError(exception);
                }
            }

            @Override
            public final void onFailed(final String message) {
                if (callback != null) {
                    // Failure messages are wrapped with code -1, as in the fingerprint flow.
                    callback.onAuthenticationFailed(new BCTokenFingerprintException(-1, message));
                }
            }
        });
    }

    @Override
    public final void stopUnlockWithFingerprint() throws BCTokenException {
        requireState(BCSdkState.SDK_REGISTERED);
        // Both stop methods cancel the same fingerprint manager.
        sdkStorage.getFingerprintManager().cancel();
    }

    @Override
    public final void stopUnlockWithBiometric() throws BCTokenException {
        requireState(BCSdkState.SDK_REGISTERED);
        // Same cancel as stopUnlockWithFingerprint.
        sdkStorage.getFingerprintManager().cancel();
    }

    @Override
    public final boolean deactivateFingerprint() throws BCTokenException {
        requireState(BCSdkState.SDK_REGISTERED);
        // Returns true whenever deactivate does not throw.
        sdkStorage.getFingerprintManager().deactivate();
        return true;
    }

    @Override
    public final boolean isFingerprintAvailable() {
        // Needs no registered state, only an initialized session state.
        return this.sdkStorage.getFingerprintManager().isAvailable();
    }

    @Override
    public final boolean isFingerprintActive() throws BCTokenException {
        requireState(BCSdkState.SDK_REGISTERED);
        return this.sdkStorage.getFingerprintManager().isActive();
    }

    @Override
    public final boolean isUnlocked() {
        // Reports the session's unlock status without any state check.
        return this.sdkStorage.isUnlocked();
    }

    @Override
    public final BCSdkState getState() {
        // Read from the session state, so initializeSdk must have succeeded.
        return this.sdkStorage.getSdkState();
    }

    @Override
    public final BCTokenManager.Environment getEnvironment() {
        // The environment of the latest initializeSdk call.
        return this.environment;
    }

    @Override
    public final void setLoyalityCallback(@NonNull final BCTokenLoyalityCallback callback) {
        // Replaces any loyalty callback set before.
        this.loyaltyCallback = callback;
    }

    @Override
    public final void unregisterLoyaltyCallback(@NonNull final BCTokenLoyalityCallback callback) {
        // Clears the field whatever instance is passed.
        this.loyaltyCallback = null;
    }

    @Override
    public final void setPaymentCallback(@NonNull final BCTokenPaymentCallback callback) {
        // Replaces any payment callback set before.
        this.paymentCallback = callback;
    }

    @Override
    public final void unregisterPaymentCallback(@NonNull final BCTokenPaymentCallback callback) {
        // Clears the field whatever instance is passed.
        this.paymentCallback = null;
    }

    @Override
    public final void setResetCallback(@NonNull final BCTokenResetCallback callback) {
        // Replaces the callback given at initialization.
        this.resetCallback = callback;
    }

    @Override
    public final void unregisterResetCallback(@NonNull final BCTokenResetCallback callback) {
        // After this, resets and invalid-key-store events reach no one.
        this.resetCallback = null;
    }

    @Override
    public final List<BCCard> getOfflineCards() throws BCTokenException {
        // Cache only: no network is needed and nothing is refreshed.
        requireState(BCSdkState.SDK_REGISTERED);
        this.sdkStorage.checkUnlocked();
        return this.sdkStorage.getCardCache().getAllCards();
    }

    @Override
    public final List<BCCard> getCards(@Nullable final BCTokenResultCallback<List<BCCard>> callback) throws BCTokenException {
        // The cached list is taken first and returned at the end whatever the refresh does.
        requireState(BCSdkState.SDK_REGISTERED);
        this.sdkStorage.checkUnlocked();
        final List<BCCard> cards = this.sdkStorage.getCardCache().getAllCards();

        // The server refresh runs only when online and a callback exists; offline, a non-null
        // callback gets BCTokenNoNetworkException while the cache is still returned.
        if (BCNetworkUtil.isNetworkConnected(this.context)) {
            if (callback != null) {
                new BCBackgroundTask<Void, Void, List<BCCard>>() {
                    @Override
                    protected final List<BCCard> handleBackground(final Void[] params) throws Exception {
                        // The current unlock type is sent with the request; handleResult resets it
                        // to unknown, so only the first refresh after an unlock carries it.
                        final CardListResponse response = restClient.fetchWallet(sdkStorage.getAccessToken(), sdkStorage.getUnlockType());
                        // These values are read back by getPortalUrl and getNewCardUrl, which only
                        // fall back to this request when their value is null.
                        sdkStorage.setPortalUrl(response.getWebviewUrl());
                        // getNewCardUrl reads this value back.
                        sdkStorage.setNewCardUrl(response.getNewCardUrl());
                        sdkStorage.setBottomSheetWebViewUrl(response.getNewWebviewUrl());
                        // The cache is replaced before it is read back, so the returned list is
                        // the updated cache.
                        sdkStorage.getCardCache().replaceCards(response.getCards());
                        sdkStorage.setShowDefaultCard(response.isShowDefaultCard());
                        sdkStorage.setShowCardSettings(response.isShowCardSettingsIcon());
                        sdkStorage.setExtendedCustomTextProvider(response.isExtendedCustomTextEnabled());
                        sdkStorage.setUiConfig(response.getUiSdkConfig());

                        final List<BCCard> cards = sdkStorage.getCardCache().getAllCards();
                        boolean hasOnboardedCards = false;
                        for (final BCCard card : cards) {
                            // Example: a wallet whose cards are all in states other than ACTIVE,
                            // PREVIEW and SUSPENDED stores false.
                            if (card.getState() == BCCardState.ACTIVE || card.getState() == BCCardState.PREVIEW || card.getState() == BCCardState.SUSPENDED) {
                                hasOnboardedCards = true;
                                break;
                            }
                        }
                        cardStorage.setHasOnboardedCards(hasOnboardedCards);

                        return cards;
                    }

                    @Override
                    protected final void handleResult(final List<BCCard> result) {
                        sdkStorage.setUnlockType(BCUnlockType.BCUnlockTypeUnknown);
                        // The callback is non-null here because the task is only started when one
                        // exists.
                        callback.onResult(result);
                    }

                    @Override
                    protected final void handleError(final Exception e) {
                        BCLog.e(TAG, e.getMessage());
                        if (callback != null) {
                            CallbackNotifier.notifyError(callback);
                        }
                    }
                }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            if (callback != null) {
                callback.onError(new BCTokenNoNetworkException());
            }
        }
        // Returns the list read before the refresh, not the refreshed one.
        return cards;
    }

    @Override
    public final BCCard getCardDetail(@NonNull final String cardId, @NonNull final BCTokenResultCallback<BCCard> callback) throws BCTokenException {
        requireState(BCSdkState.SDK_REGISTERED);
        this.sdkStorage.checkUnlocked();
        // The card must already be in the cache; an unknown id gets BCTokenNoCardException through
        // the callback and the method returns null.
        final BCCard card = this.sdkStorage.getCardCache().getCard(cardId);
        if (card != null) {
            if (BCNetworkUtil.isNetworkConnected(this.context)) {
                if (callback != null) {
                    new BCBackgroundTask<Void, Void, BCCard>() {
                        @Override
                        protected final BCCard handleBackground(final Void[] params) throws Exception {
                            // The host's card id is mapped to the server's id before the request;
                            // the fresh card is stored and read back through the cache by the host
                            // id.
                            final CardTokenDto card = restClient.fetchCard(sdkStorage.getAccessToken(), sdkStorage.getCardCache().getServerCardId(cardId));
                            sdkStorage.getCardCache().storeCard(card);
                            return sdkStorage.getCardCache().getCard(cardId);
                        }

                        @Override
                        protected final void handleResult(final BCCard result) {
                            if (callback != null) {
                                callback.onResult(result);
                            }
                        }

                        @Override
                        protected final void handleError(final Exception e) {
                            BCLog.e(TAG, e.getMessage());
                            if (callback != null) {
                                if (e instanceof BCRestHttpRequestException) {
                                    switch (((BCRestHttpRequestException) e).getErrorCode()) {
                                        // 404 means the card is gone and is reported as
                                        // BCTokenNoCardException; 403 and all other codes get the
                                        // generic error.
                                        case 404:
                                            callback.onError(new BCTokenNoCardException());
                                            break;
                                        case 403:
                                        default:
                                            CallbackNotifier.notifyError(callback);
                                            break;
                                    }
                                } else {
                                    CallbackNotifier.notifyError(callback);
                                }
                            }
                        }
                    }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                if (callback != null) {
                    callback.onError(new BCTokenNoNetworkException());
                }
            }
        } else {
            if (callback != null) {
                callback.onError(new BCTokenNoCardException());
            }
        }
        // Returns the cached card at once; the refreshed one only arrives through the callback.
        return card;
    }

    @Override
    public final void getBottomSheetWebViewUrl(@NonNull final BCTokenResultCallback<String> callback) throws BCTokenException {
        requireState(BCSdkState.SDK_REGISTERED);

        // Checked after the state, so an unregistered SDK still throws even with a null callback.
        if (callback == null) return;

        // Always refreshes the card list; the adapter then answers the string callback.
        this.getCards(new ResultCallbackAdapter(this, callback));
    }

    @Override
    public final void getNewCardUrl(@NonNull final BCTokenResultCallback<String> callback) throws BCTokenException {
        requireState(BCSdkState.SDK_REGISTERED);

        if (callback == null) return;

        // A cached URL is returned at once without any network request.
        if (sdkStorage.getNewCardUrl() != null) {
            callback.onResult(sdkStorage.getNewCardUrl());
        } else {
            this.getCards(new BCTokenResultCallback<List<BCCard>>() {
                @Override
                public final void onResult(final List<BCCard> result) {
                    // Read after the refresh stored it; a server that sent no URL yields null
                    // here.
                    callback.onResult(sdkStorage.getNewCardUrl());
                }

                @Override
                public final void onError(final BCTokenException exception) {
                    callback.onError(exception);
                }
            });
        }
    }

    @Override
    public final void getPortalUrl(@NonNull final BCTokenResultCallback<String> callback) throws BCTokenException {
        requireState(BCSdkState.SDK_REGISTERED);

        if (callback == null) return;

        // Same cache-then-refresh pattern as getNewCardUrl.
        if (sdkStorage.getPortalUrl() != null) {
            callback.onResult(sdkStorage.getPortalUrl());
        } else {
            this.getCards(new BCTokenResultCallback<List<BCCard>>() {
                @Override
                public final void onResult(final List<BCCard> result) {
                    // Read after the refresh stored it.
                    callback.onResult(sdkStorage.getPortalUrl());
                }

                @Override
                public final void onError(final BCTokenException exception) {
                    callback.onError(exception);
                }
            });
        }
    }

    @Override
    public final void requestCardMenuItemsForCard(@NonNull final String cardId, @NonNull final BCTokenResultCallback<BCCardMenu> callback) throws BCTokenException {
        // Precondition failures do not reach the host as errors when a callback exists: it gets
        // the placeholder menu instead; only a null callback makes the exception propagate.
        try {
            requireState(BCSdkState.SDK_REGISTERED);
            this.sdkStorage.checkUnlocked();
            this.checkNetworkConnection();
        } catch (final Exception e) {
            if (callback == null) throw e;
            callback.onResult(createPlaceholderCardMenu());
            return;
        }

        new BCBackgroundTask<Void, Void, BCCardMenu>() {
            @Override
            protected final BCCardMenu handleBackground(final Void[] params) throws Exception {
                // The server's menu for one card is mapped to the public menu type.
                return BCTokenRestMappingKt.toBCCardMenu(restClient.fetchCardMenuForCard(sdkStorage.getAccessToken(), cardId));
            }

            @Override
            protected final void handleResult(final BCCardMenu result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }

            @Override
            protected final void handleError(final Exception e) {
                BCLog.e(TAG, e.getMessage());
                if (callback != null) {
                    // Request failures also yield the placeholder menu rather than an error.
                    callback.onResult(createPlaceholderCardMenu());
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void requestCardMenus(@NonNull final BCTokenResultCallback<BCCardMenu> callback) throws BCTokenException {
        // Same fallback as requestCardMenuItemsForCard: a placeholder result, or the exception
        // when there is no callback.
        try {
            requireState(BCSdkState.SDK_REGISTERED);
            this.sdkStorage.checkUnlocked();
            this.checkNetworkConnection();
        } catch (final Exception e) {
            if (callback == null) throw e;
            callback.onResult(createPlaceholderCardMenu());
            return;
        }

        new BCBackgroundTask<Void, Void, BCCardMenu>() {
            @Override
            protected final BCCardMenu handleBackground(final Void[] params) throws Exception {
                // The whole menu is fetched and then ordered by the cached cards.
                final BCCardMenu cardMenu = BCTokenRestMappingKt.toBCCardMenu(restClient.fetchCardMenu(sdkStorage.getAccessToken()));
                List<BCCard> cards = null;

                try {
                    // A failing cache read leaves cards null and is passed to sortByCards as such.
                    cards = sdkStorage.getCardCache().getAllCards();
                } catch (final Exception e) {
                    // ignore;
                }

                return BCCardMenuKt.sortByCards(cardMenu, cards);
            }

            @Override
            protected final void handleResult(final BCCardMenu result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }

            @Override
            protected final void handleError(final Exception e) {
                BCLog.e(TAG, e.getMessage());
                if (callback != null) {
                    // Request failures yield the placeholder menu.
                    callback.onResult(createPlaceholderCardMenu());
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void requestOnboardingUrl(final String identifier, @NonNull final BCTokenResultCallback<String> callback) throws BCTokenException {
        // Standard checks for server-backed URL requests; they throw synchronously.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        this.sdkStorage.checkUnlocked();

        new BCBackgroundTask<Void, Void, String>() {
            @Override
            protected final String handleBackground(final Void[] params) throws Exception {
                // Only the URL of the onboarding response is returned.
                return restClient.startOnboarding(sdkStorage.getAccessToken(), identifier).getUrl();
            }

            @Override
            protected final void handleResult(final String result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }

            @Override
            protected final void handleError(final Exception e) {
                BCLog.e(TAG, e.getMessage());
                if (callback != null) {
                    CallbackNotifier.notifyError(callback);
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void requestTimelineViewUrl(@NonNull final BCTokenResultCallback<String> callback) throws BCTokenException {
        // Same checks and reporting as requestOnboardingUrl.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        this.sdkStorage.checkUnlocked();

        new BCBackgroundTask<Void, Void, String>() {
            @Override
            protected final String handleBackground(final Void[] params) throws Exception {
                return restClient.fetchTimelineWebViewUrl(sdkStorage.getAccessToken()).getUrl();
            }

            @Override
            protected final void handleResult(final String result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }

            @Override
            protected final void handleError(final Exception e) {
                BCLog.e(TAG, e.getMessage());
                if (callback != null) {
                    CallbackNotifier.notifyError(callback);
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void requestDiscoverViewUrl(@NonNull final BCTokenResultCallback<String> callback) throws BCTokenException {
        // Same checks and reporting as requestOnboardingUrl.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        this.sdkStorage.checkUnlocked();

        new BCBackgroundTask<Void, Void, String>() {
            @Override
            protected final String handleBackground(final Void[] params) throws Exception {
                return restClient.fetchDiscoverWebViewUrl(sdkStorage.getAccessToken()).getUrl();
            }

            @Override
            protected final void handleResult(final String result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }

            @Override
            protected final void handleError(final Exception e) {
                BCLog.e(TAG, e.getMessage());
                if (callback != null) {
                    CallbackNotifier.notifyError(callback);
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void requestVasPaymentSuccessUrl(@NonNull final BCTokenResultCallback<String> callback) throws BCTokenException {
        // Same checks and reporting as requestOnboardingUrl.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        this.sdkStorage.checkUnlocked();

        new BCBackgroundTask<Void, Void, String>() {
            @Override
            protected final String handleBackground(final Void[] params) throws Exception {
                return restClient.fetchPaymentSuccessWebViewUrl(sdkStorage.getAccessToken()).getUrl();
            }

            @Override
            protected final void handleResult(final String result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }

            @Override
            protected final void handleError(final Exception e) {
                BCLog.e(TAG, e.getMessage());
                if (callback != null) {
                    CallbackNotifier.notifyError(callback);
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void requestPortalUrlForCard(@NonNull final String cardId, @Nullable final String input, @NonNull final BCPortalDeepLink targetDeepLink, @NonNull final BCTokenResultCallback<String> callback) throws BCTokenException {
        // All checks here, including the card checks below, throw synchronously rather than using
        // the callback.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        this.sdkStorage.checkUnlocked();

        final BCCard card = this.sdkStorage.getCardCache().getCard(cardId);
        if (card != null) {
            /* transaction and limits requires the card to be ACTIVE / PREVIEW */
            if (card.getState() == BCCardState.ACTIVE || card.getState() == BCCardState.PREVIEW || (targetDeepLink != BCPortalDeepLink.LIMITS && targetDeepLink != BCPortalDeepLink.TRANSACTIONS)) {
                new BCBackgroundTask<Void, Void, String>() {
                    @Override
                    protected final String handleBackground(final Void[] params) throws Exception {
                        // The server card id and optional input are sent with the chosen deep
                        // link.
                        return restClient.fetchPortalDeepLink(sdkStorage.getAccessToken(), targetDeepLink, sdkStorage.getCardCache().getServerCardId(cardId), input).getUrl();
                    }

                    @Override
                    protected final void handleResult(final String result) {
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }

                    @Override
                    protected final void handleError(final Exception e) {
                        BCLog.e(TAG, e.getMessage());
                        if (callback != null) {
                            CallbackNotifier.notifyError(callback);
                        }
                    }
                }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
            } else {
                throw new BCTokenCardInvalidStateException();
            }
        } else {
            // Unlike getCardDetail, an unknown card throws instead of using the callback.
            throw new BCTokenNoCardException();
        }
    }

    @Override
    public final void requestTermsOfConditionsUrl(@NonNull final BCTokenResultCallback<String> callback) {
        if (callback != null) {
            // A fixed URL returned at once, with no state or network check.
            callback.onResult("https://legal.example/de/rechtliches");
        }
    }

    @Override
    public final void requestTutorial(@NonNull final BCTokenResultCallback<BCTutorial> callback) throws BCTokenException {
        // Same checks and reporting as requestOnboardingUrl.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        this.sdkStorage.checkUnlocked();

        new BCBackgroundTask<Void, Void, BCTutorial>() {
            @Override
            protected final BCTutorial handleBackground(final Void[] params) throws Exception {
                // The server's tutorial is mapped to the public BCTutorial type.
                return BCTokenRestMappingKt.toBCTutorial(restClient.fetchTutorial(sdkStorage.getAccessToken()));
            }

            @Override
            protected final void handleResult(final BCTutorial result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }

            @Override
            protected final void handleError(final Exception e) {
                BCLog.e(TAG, e.getMessage());
                if (callback != null) {
                    CallbackNotifier.notifyError(callback);
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void requestCardRequestToken(@NonNull final BCTokenResultCallback<String> callback) throws BCTokenException {
        // Same checks and reporting as requestOnboardingUrl.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        this.sdkStorage.checkUnlocked();

        new BCBackgroundTask<Void, Void, String>() {
            @Override
            protected final String handleBackground(final Void[] params) throws Exception {
                return restClient.requestCardToken(sdkStorage.getAccessToken()).getCardRequestToken();
            }

            @Override
            protected final void handleResult(final String result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }

            @Override
            protected final void handleError(final Exception e) {
                BCLog.e(TAG, e.getMessage());
                if (callback != null) {
                    CallbackNotifier.notifyError(callback);
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void requestLoyaltyClaimToken(@NonNull final BCTokenResultCallback<String> callback) throws BCTokenException {
        // Same checks and reporting as requestOnboardingUrl.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        this.sdkStorage.checkUnlocked();

        new BCBackgroundTask<Void, Void, String>() {
            @Override
            protected final String handleBackground(final Void[] params) throws Exception {
                return restClient.claimLoyaltyToken(sdkStorage.getAccessToken()).getLoyaltyClaimToken();
            }

            @Override
            protected final void handleResult(final String result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }

            @Override
            protected final void handleError(final Exception e) {
                BCLog.e(TAG, e.getMessage());
                if (callback != null) {
                    CallbackNotifier.notifyError(callback);
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void setCardIndex(final int index) {
        // Stored in card storage without a state check.
        cardStorage.setCardPosition(index);
    }

    @Override
    public final int getLastCardIndex() {
        // Read from card storage without a state check.
        return cardStorage.getCardPosition();
    }

    @Override
    public final BCUiSdkConfig getUiSdkConfig() throws BCTokenException {
        requireState(BCSdkState.SDK_REGISTERED);
        // The UI configuration saved by the last getCards refresh.
        return sdkStorage.getUiConfig();
    }

    @Nullable
    @Override
    public final String getPrivacyUrl() {
        // Delegates to the legal repository singleton.
        return BCLegalRepository.Companion.getInstance().getPrivacyUrl();
    }

    @Override
    public final void syncLegal(@NonNull final BCTokenResultCallback<BCLegal> callback) {
        // Delegates to the legal repository singleton.
        BCLegalRepository.Companion.getInstance().sync(callback);
    }

    @Override
    public final void acceptLegalTerms() {
        // Delegates to the legal repository singleton.
        BCLegalRepository.Companion.getInstance().acceptTerms();
    }

    @Nullable
    @Override
    public final BCLegal getLegal() {
        // The current SDK state is passed so the repository can pick what to return.
        return BCLegalRepository.Companion.getInstance().getLegal(sdkStorage.getSdkState());
    }

    @Override
    public final void setCustomLegalProvider(@Nullable final BCCustomLegalProvider customLegalProvider) {
        // Recreates the repository with the provider, the session state and the current
        // environment.
        BCLegalRepository.Companion.create(customLegalProvider, sdkStorage, this.environment);
    }

    @Override
    public final boolean isEnableExtendedCustomTextProvider() throws BCTokenException {
        requireState(BCSdkState.SDK_REGISTERED);
        // Flag saved by the last getCards refresh.
        return sdkStorage.isExtendedCustomTextProviderEnabled();
    }

    @Override
    public final boolean isShowDefaultCard() throws BCTokenException {
        requireState(BCSdkState.SDK_REGISTERED);
        // Flag saved by the last getCards refresh.
        return sdkStorage.isShowDefaultCard();
    }

    @Override
    public final boolean isShowCardSettings() throws BCTokenException {
        requireState(BCSdkState.SDK_REGISTERED);
        // Flag saved by the last getCards refresh.
        return sdkStorage.isShowCardSettings();
    }

    @Override
    public final LocaleListCompat setLanguages(final List<BCLanguage> languages) {
        // One language is picked from the list and applied to both clients for their requests.
        final BCLanguage language = BCLanguageKt.getCurrentLanguage(languages);

        // The null checks let this run before initializeSdk has created the clients.
        if (restClient != null) {
            restClient.setLanguage(language);
        }

        if (this.webSocketManager != null) {
            this.webSocketManager.setLanguage(language);
        }

        return BCLanguageKt.getCurrentLocaleList(languages);
    }

    @Override
    public final int getPinLength() throws BCTokenException {
        requireState(BCSdkState.SDK_REGISTERED);
        // Readable only once registered.
        return sdkStorage.getPinLength();
    }

    @Override
    public final BCLoyaltyNotification getValidatedLoyaltyNotification() {
        // Reads the stored notification JSON; expired ones are cleared and yield null.
        final JSONObject jsonObject = cardStorage.getLoyaltyNotification();
        BCLoyaltyNotification loyaltyNotification = null;
        if (jsonObject != null) {
            try {
                loyaltyNotification = new BCLoyaltyNotification(jsonObject);
                if (loyaltyNotification.isExpired()) {
                    cardStorage.clearLoyaltyNotification();
                    return null;
                }
                // Each read raises the fetched count and writes it back into the stored JSON under
                // "fetched".
                loyaltyNotification.incrementFechted();
                jsonObject.put("fetched", loyaltyNotification.getFetchedEntries());
                cardStorage.setLoyaltyNotification(jsonObject);
            } catch (final JSONException e) {
                // A parse error returns null; if the notification was built but writing back
                // failed, it is returned with its raised count unsaved.
                BCLog.e(TAG, "Failed to parse loyalty notification from json!", e);
            }
        }

        return loyaltyNotification;
    }

    @Override
    public final void clearLoyaltyNotification() {
        // Removes the stored notification.
        cardStorage.clearLoyaltyNotification();
    }

    @Override
    public final void getRetailerDetail(@NonNull final String appSwitchHostId, @NonNull final BCTokenResultCallback<BCRetailer> callback) throws BCTokenException {
        // Standard checks, thrown synchronously.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        this.sdkStorage.checkUnlocked();

        // An empty host id fails through the callback with BCTokenNotAllowedException and no
        // request is sent.
        if (TextUtils.isEmpty(appSwitchHostId)) {
            if (callback != null) {
                callback.onError(new BCTokenNotAllowedException());
            }
            return;
        }

        new BCBackgroundTask<Void, Void, BCRetailer>() {
            @Override
            protected final BCRetailer handleBackground(final Void[] params) throws Exception {
                // The server's host details are turned into a BCRetailer.
                return restClient.fetchAppSwitchHost(sdkStorage.getAccessToken(), appSwitchHostId).createRetailer();
            }

            @Override
            protected final void handleResult(final BCRetailer result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }

            @Override
            protected final void handleError(final Exception e) {
                BCLog.e(TAG, e.getMessage());
                if (callback != null) {
                    CallbackNotifier.notifyError(callback);
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void acknowledgeNotification(final long notificationId, @NonNull final BCAcknowledgeType acknowledgeType, @NonNull final BCTokenResultCallback<Boolean> callback) throws BCTokenException {
        // Standard checks, thrown synchronously.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        this.sdkStorage.checkUnlocked();

        // Takes the notification stored by onReceiveNotification; an unknown or already-taken id
        // fails with BCTokenNotAllowedException.
        final NotificationData notificationData = this.sdkStorage.takePendingNotification(notificationId);
        if (notificationData == null) {
            if (callback != null) {
                callback.onError(new BCTokenNotAllowedException());
            }
        } else {
            new BCBackgroundTask<Void, Void, Boolean>() {
                @Override
                protected final Boolean handleBackground(final Void[] params) throws Exception {
                    // An empty callback path skips the server call but still reports success. The
                    // pending entry has already been taken either way.
                    if (!TextUtils.isEmpty(notificationData.getCallbackPath())) {
                        restClient.acknowledgeNotification(sdkStorage.getAccessToken(), notificationData.getCallbackPath(), acknowledgeType);
                    }
                    return true;
                }

                @Override
                protected final void handleResult(final Boolean result) {
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }

                @Override
                protected final void handleError(final Exception e) {
                    BCLog.e(TAG, e.getMessage());
                    if (callback != null) {
                        CallbackNotifier.notifyError(callback);
                    }
                }
            }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public final void removeCard(@NonNull final String cardId, @NonNull final BCTokenResultCallback<Boolean> callback) throws BCTokenException {
        // Standard checks, thrown synchronously.
        requireState(BCSdkState.SDK_REGISTERED);
        checkNetworkConnection();
        this.sdkStorage.checkUnlocked();

        // An empty server id means the card is unknown to the cache.
        final String internalCardId = this.sdkStorage.getCardCache().getServerCardId(cardId);

        if (!TextUtils.isEmpty(internalCardId)) {
            new BCBackgroundTask<Void, Void, Boolean>() {
                @Override
                protected final Boolean handleBackground(final Void[] params) throws Exception {
                    // The server delete runs first; the cache entry is removed only if it
                    // succeeded.
                    restClient.deleteCard(sdkStorage.getAccessToken(), internalCardId);
                    sdkStorage.getCardCache().removeCard(cardId);
                    return true;
                }

                @Override
                protected final void handleResult(final Boolean result) {
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }

                @Override
                protected final void handleError(final Exception e) {
                    BCLog.e(TAG, e.getMessage());
                    if (callback != null) {
                        if (e instanceof BCRestHttpRequestException) {
                            switch (((BCRestHttpRequestException) e).getErrorCode()) {
                                // 404 is reported as BCTokenNoCardException; 403 and other codes
                                // get the generic error.
                                case 404:
                                    callback.onError(new BCTokenNoCardException());
                                    break;
                                case 403:
                                default:
                                    CallbackNotifier.notifyError(callback);
                                    break;
                            }
                        } else {
                            CallbackNotifier.notifyError(callback);
                        }
                    }
                }
            }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
        } else {
            callback.onError(new BCTokenNoCardException());
        }
    }

    @Override
    public final String requestBarcodeForCard(@NonNull final String cardId, @Nullable final BCTokenResultCallback<BCBarcode> callback) throws BCTokenException {
        // Only state and unlock are checked up front; the network decides later whether the server
        // is asked.
        requireState(BCSdkState.SDK_REGISTERED);
        this.sdkStorage.checkUnlocked();

        final BCCard card = this.sdkStorage.getCardCache().getCard(cardId);
        if (card != null) {
            // Barcodes are handed out only for ACTIVE or PREVIEW cards; other states throw
            // BCTokenCardInvalidStateException.
            if (card.getState() == BCCardState.ACTIVE || card.getState() == BCCardState.PREVIEW) {
                // Must run before popBarcode so the stored barcode for this card can be
                // read.
                this.sdkStorage.getCardCache().validateBarcodes(cardId);

                // The stored barcode, possibly null, is what this method returns synchronously;
                // the server only supplies a barcode through the callback when none is stored.
                final String storedBarcode = this.sdkStorage.getCardCache().popBarcode(cardId);
                if (BCNetworkUtil.isNetworkConnected(this.context)) {
                    new BCBackgroundTask<Void, Void, BCBarcode>() {
                        @Override
                        protected final BCBarcode handleBackground(final Void[] params) throws Exception {
                            final String storedBarcodes = sdkStorage.getCardCache().getBarcodes(cardId);
                            final LinkedList<TimestampedToken> usedTokens = sdkStorage.getCardCache().getUsedTokens(cardId);
                            BCBarcode ret = null;
                            // The stored barcode, the remaining stored barcodes and the used
                            // tokens are reported when the session is created.
                            final TokenStatusResponse statusResponse = restClient.createSession(sdkStorage.getAccessToken(), sdkStorage.hashNonce(), sdkStorage.getCardCache().getServerCardId(cardId), storedBarcode, storedBarcodes, usedTokens);
                            // Cleared only after createSession returned; if it throws, the used
                            // tokens stay for the next request.
                            sdkStorage.getCardCache().clearUsedTokens(cardId);
                            final String newAccessToken = statusResponse.getValue();
                            // A null access token leaves ret null, so the callback receives a null
                            // barcode rather than an error.
                            if (newAccessToken != null) {
                                // Replaces the value that later requests send through
                                // getAccessToken.
                                sdkStorage.setAccessToken(newAccessToken);
                                // The offline barcodes and this card's portal value are refreshed
                                // from the response.
                                sdkStorage.getCardCache().setBarcodes(cardId, statusResponse.getOfflineTokens());
                                sdkStorage.getCardCache().setPortalUrl(cardId, statusResponse.getShortcode());

                                String message = null;
                                // An empty label gives a null message.
                                if (statusResponse.getLabel() != null && statusResponse.getLabel().length() > 0) {
                                    message = statusResponse.getLabel();
                                }
                                try {
                                    // The state can change while the request runs; if it is no
                                    // longer registered, the socket is not connected.
                                    TokenManagerImpl.this.requireState(BCSdkState.SDK_REGISTERED);
                                    webSocketManager.connect();
                                } catch (final BCTokenException e) {
                                    // ignore
                                }
                                // Without a stored barcode the server's barcode is used and marked
                                // completed here; with one, the stored barcode is returned with
                                // the server's details.
                                if (storedBarcode == null) {
                                    sdkStorage.addCompletedToken(statusResponse.getBarcode());
                                    ret = new BCBarcode(statusResponse.getBarcode(), message, statusResponse.getShortcode(), statusResponse.getUnreadMessages());
                                } else {
                                    ret = new BCBarcode(storedBarcode, message, statusResponse.getShortcode(), statusResponse.getUnreadMessages());
                                }
                            }
                            return ret;
                        }

                        @Override
                        protected final void handleResult(final BCBarcode result) {
                            if (callback != null) {
                                callback.onResult(result);
                            }
                        }

                        @Override
                        protected final void handleError(final Exception e) {
                            BCLog.e(TAG, e.getMessage());
                            // A null message gets an extra log line; the switch below sees "null"
                            // through String.valueOf and falls to the default.
                            if (e.getMessage() == null) {
                                BCLog.wtf(TAG, "EMPTY ERROR");
                            }
                            try {
                                if (storedBarcode != null) {
                                    // The stored barcode is recorded as used with the current
                                    // time, so the next createSession reports it.
                                    sdkStorage.getCardCache().addUsedToken(cardId, new TimestampedToken(storedBarcode, Calendar.getInstance().getTime()));
                                }
                            } catch (final BCTokenException ex) {
                                BCLog.e(TAG, ex.getMessage());
                            }
                            if (callback != null) {
                                if (e instanceof BCRestHttpRequestException) {
                                    // Errors are matched on the exception message: unknown or
                                    // deleted cards map to BCTokenNoCardException and a bad
                                    // contract state to BCTokenCardInvalidStateException.
                                    switch (String.valueOf(e.getMessage())) {
                                        case "invalid_card_id":
                                        case "card_deleted":
                                            callback.onError(new BCTokenNoCardException());
                                            break;
                                        case "invalid_contract_state":
                                            callback.onError(new BCTokenCardInvalidStateException());
                                            break;
                                        default:
                                            CallbackNotifier.notifyError(callback);
                                            break;
                                    }
                                } else {
                                    CallbackNotifier.notifyError(callback);
                                }
                            }
                        }
                    }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Offline, the stored barcode is recorded as used so the next online request
                    // reports it, and the callback gets BCTokenNoNetworkException.
                    if (storedBarcode != null) {
                        this.sdkStorage.getCardCache().addUsedToken(cardId, new TimestampedToken(storedBarcode, Calendar.getInstance().getTime()));
                    }
                    if (callback != null) {
                        callback.onError(new BCTokenNoNetworkException());
                    }
                }

                // The stored barcode is marked completed on the calling thread whatever the
                // network outcome.
                if (storedBarcode != null) {
                    this.sdkStorage.addCompletedToken(storedBarcode);
                }
                // Null when no offline barcode was stored; the caller then depends on the
                // callback.
                return storedBarcode;
            } else {
                throw new BCTokenCardInvalidStateException();
            }
        } else {
            // An unknown card id throws instead of using the callback.
            throw new BCTokenNoCardException();
        }
    }
}
