/*
 * End-to-end tests of BCTokenManager's jobs against TokenBackend, which runs once for the whole
 * class. They cover registration, unlock by PIN, fingerprint and biometric prompt, PIN change,
 * reset, cards, barcodes, orders, merchant tokens, web URLs and socket events. Each test clears
 * the SDK singletons, initialises the manager with recording callbacks and usually registers
 * first. Callbacks append text to a shared list, and Result and waitFor pump the main looper until
 * answers arrive. The lists are thread-safe because socket and background threads write to them
 * while the test reads.
 */
package at.privatra.sdk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import at.privatra.sdk.token.stub.AndroidKeyStoreStandIn;
import at.privatra.sdk.token.stub.TokenBackend;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The token jobs end to end: BCTokenManager as the ui calls it, against the backend stand-in over
 * HTTPS with client certificates and over the web socket.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenJobsTest {
    /**
     * The PIN used to register; tests pass a different one to trigger the wrong-PIN paths.
     */
    private static final byte[] PIN = "1234".getBytes(StandardCharsets.UTF_8);
    /**
     * Shared by all tests. Each test registers its own wallet, so the backend's state is kept
     * apart per wallet.
     */
    private static TokenBackend backend;

    /**
     * Texts from all callbacks in arrival order, which several tests compare as a whole.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Event ids handed to the payment callback, which tests pass back to approve, cancel or
     * acknowledge.
     */
    private final List<Long> ids = new CopyOnWriteArrayList<>();
    private BCTokenManager manager;
    private String wallet;
    /**
     * Network info saved while offline, so that setOnline(true) can put it back.
     */
    private NetworkInfo network;

    /** Records a result callback's outcome and waits for it, running the main looper meanwhile. */
    static final class Result<T> implements BCTokenManager.BCTokenResultCallback<T> {
        /**
         * Volatile because callbacks can run on a different thread from the polling test.
         */
        volatile boolean done;
        volatile T value;
        volatile BCTokenException error;

        @Override
        public void onResult(T result) {
            // The value is written before done, so a reader that sees done also sees the value.
            value = result;
            done = true;
        }

        @Override
        public void onError(BCTokenException e) {
            error = e;
            done = true;
        }

        T get() {
            waitFor(() -> done);
            // An error where a result was expected fails the test, with the SDK exception as the
            // cause.
            if (error != null) {
                throw new AssertionError(error);
            }
            return value;
        }

        BCTokenException error() {
            waitFor(() -> done);
            // Used where an error is expected: returns it, or null if a result came instead.
            return error;
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Twenty seconds in all. The main looper is idled on every pass, so results posted there
        // are delivered while the test waits.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private final BCTokenManager.BCTokenPaymentCallback payments = new BCTokenManager.BCTokenPaymentCallback() {
        @Override
        public void onReceiveNotification(String cardId, long id, String body, String title, BCNotificationType type) {
            ids.add(id);
            // Title, body and type go into one string, so tests can compare a single text.
            calls.add("notification " + title + " " + body + " " + type);
        }

        @Override
        public void onRequestMerchantTokenConfirmation(String cardId, long id, String headerMessage, int amount, String currencyCode, String currencySymbol, String merchantName) {
            ids.add(id);
            calls.add("merchant token " + amount + " " + currencyCode + " " + merchantName);
        }

        @Override
        public void onMerchantTokenUpdate(BCMerchantTokenMessage message) {
            calls.add("merchant token update " + message.getState());
        }

        @Override
        public void onRequestPaymentConfirmation(String cardId, long id, boolean isOffline, int amount, String currencyCode, String currencySymbol,
                                                 String merchantName, boolean tipsAllowed, int[] tipHints, BCTransactionType type) {
            ids.add(id);
            // The tip hints print as an array, as in "[100, 200]" in the expected texts.
            calls.add("order " + amount + " " + currencyCode + " " + merchantName + " " + tipsAllowed + " " + Arrays.toString(tipHints) + " " + type);
        }

        @Override
        public void onTokenBurned(String token, boolean isFinal) {
            calls.add("burned " + token + " " + isFinal);
        }

        @Override
        public void onPaymentDidSucceed(String cardId, int amount, String currencyCode, String currencySymbol, String merchantName) {
            calls.add("succeeded " + amount + " " + merchantName);
        }

        @Override
        public void onPaymentDidFail(String cardId, int amount, String currencyCode, String currencySymbol, String merchantName) {
            calls.add("failed " + amount + " " + merchantName);
        }
    };

    private final BCTokenManager.BCTokenFingerprintCallback biometrics = new BCTokenManager.BCTokenFingerprintCallback() {
        @Override
        public void onAuthenticationSucceeded() {
            calls.add("recognised");
        }

        @Override
        public void onAuthenticationError(BCTokenFingerprintException e) {
            calls.add("error");
        }

        @Override
        public void onAuthenticationFailed(BCTokenFingerprintException e) {
            calls.add("not recognised");
        }

        @Override
        public void onUnlockResult(boolean unlocked) {
            calls.add("unlocked " + unlocked);
        }

        @Override
        public void onUnlockError(BCTokenException e) {
            calls.add("unlock error");
        }
    };

    private final BCTokenManager.BCTokenResetCallback resets = new BCTokenManager.BCTokenResetCallback() {
        @Override
        public void onReset() {
            calls.add("reset");
        }

        @Override
        public void onResetInvalidKeystore() {
            calls.add("invalid keystore");
        }

        @Override
        public void onError(BCTokenException e) {
            calls.add("reset error");
        }
    };

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started once for the class and closed after all tests, so every test talks to the same
        // backend and its domain.
        backend = TokenBackend.start();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.close();
    }

    @Before
    public void initialise() throws Exception {
        AndroidKeyStoreStandIn.install();
        for (Field single : new Field[]{BCTokenManager.Instance.class.getDeclaredField("sharedImpl"),
                BCTokenCardStorage.class.getDeclaredField("instance")}) {
            single.setAccessible(true); // a new app and device for each test: no SDK singletons left over
            single.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nonLocalizedLabel = "Token jobs"; // the host app's name, read for the User-Agent
        // backend.domain() is the host the SDK talks to. The reset callback records resets for
        // tests such as the wrong-PIN limit.
        manager = BCTokenManager.Instance.init(app, BCTokenManager.Environment.STAGING, resets, BCDomain.BCE, backend.domain());
        manager.setPaymentCallback(payments);
    }

    private void register() throws Exception {
        register(false);
    }

    private void register(boolean biometrics) throws Exception {
        Result<Boolean> done = new Result<>();
        manager.setupPin(PIN, "host.app", "user-1", biometrics, done);
        // setupPin reports through the callback; registration also provides the id read next.
        assertTrue(done.get());
        wallet = manager.getPrivaTraID();
        // Waits until the wallet has joined the backend's socket, so pushed events are not sent
        // before it listens.
        assertTrue(backend.awaitJoined(wallet, 20000));
    }

    private String addCard(String name) throws Exception {
        String card = backend.addCard(wallet, name);
        Result<List<BCCard>> cards = new Result<>();
        // Fetching the cards brings the new card into the SDK's cache, which later offline reads
        // and barcode requests rely on.
        manager.getCards(cards);
        cards.get();
        return card;
    }

    /** Locks, and waits until the socket is closed, so that a next unlock connects anew. */
    private void lock() throws Exception {
        manager.lock();
        waitFor(() -> !backend.isConnected(wallet));
    }

    private void unlock(byte[] pin) throws Exception {
        Result<Boolean> done = new Result<>();
        // Locking first makes this a fresh unlock with a new socket connection.
        lock();
        manager.unlockWithPin(pin, true, done);
        assertTrue(done.get());
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going offline saves the current network before clearing it, and going online restores
        // it, so setOnline(false) must come first.
        network = online ? network : cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    private void awaitCalls(int n) {
        waitFor(() -> calls.size() >= n);
    }

    @Test
    public void registersWithPin() throws Exception {
        assertEquals(BCSdkState.SDK_NEW, manager.getState());
        register();
        assertEquals(BCSdkState.SDK_REGISTERED, manager.getState());
        assertTrue(manager.isUnlocked());
        assertTrue(backend.hasWallet(wallet));
        // A four-byte PIN gives a PIN length of 4, and a new wallet has no cards.
        assertEquals(4, manager.getPinLength());
        // A null callback is accepted, and the cached list is returned directly.
        assertTrue(manager.getCards(null).isEmpty());
    }

    @Test
    public void registersWithBearerTokensWhenTheServerAsksNoSignatures() throws Exception {
        // The backend is told to ask for no request signatures, so the SDK has to use bearer
        // tokens; finally restores the default for later tests that share the backend.
        backend.setSignatureMode(false);
        try {
            register();
            addCard("Girocard");
            assertEquals("Girocard", manager.getOfflineCards().get(0).getDisplayName());
        } finally {
            backend.setSignatureMode(true);
        }
    }

    @Test
    public void unlocksWithTheRightPinAndCountsWrongOnes() throws Exception {
        register();
        lock();
        assertFalse(manager.isUnlocked());
        Result<Boolean> wrong = new Result<>();
        manager.unlockWithPin("9999".getBytes(StandardCharsets.UTF_8), true, wrong);
        // A wrong PIN arrives as a locked error and adds one to the failure count; the right PIN
        // sets the count back to zero.
        assertTrue(wrong.error() instanceof BCTokenSDKLockedException);
        assertEquals(1, manager.getNumOfFailedUnlocks());
        unlock(PIN);
        assertTrue(manager.isUnlocked());
        assertEquals(0, manager.getNumOfFailedUnlocks());
        assertTrue(backend.awaitJoined(wallet, 20000));
        // Calling init again starts a new session, so the manager reports locked, and a wrong PIN
        // still fails.
        BCTokenManager.Instance.init(RuntimeEnvironment.getApplication(), BCTokenManager.Environment.STAGING, resets, BCDomain.BCE, backend.domain());
        assertFalse(manager.isUnlocked()); // initialised again: a new session, the storage still unlocked
        Result<Boolean> wrongAgain = new Result<>();
        manager.unlockWithPin("9999".getBytes(StandardCharsets.UTF_8), true, wrongAgain);
        assertTrue(wrongAgain.error() instanceof BCTokenSDKLockedException);
    }

    @Test
    public void unlocksWithAFingerprint() throws Exception {
        register(true);
        assertTrue(manager.isFingerprintActive());
        lock();
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        manager.unlockWithFingerprint(biometrics);
        // One failed touch, then one success, gives the callback order: not recognised,
        // recognised, then the unlock result.
        sensor.authenticationFails();
        sensor.authenticationSucceeds();
        awaitCalls(3);
        assertEquals(Arrays.asList("not recognised", "recognised", "unlocked true"), calls);
        assertTrue(manager.isUnlocked());
    }

    @Test
    public void unlocksWithTheBiometricPrompt() throws Exception {
        register(true);
        lock();
        // The biometric prompt needs an activity, and setup brings it to the resumed state.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        manager.unlockWithBiometric(activity, new BCBiometricPromptInfo("Unlock", "Wallet", "Touch the sensor", "Cancel"), biometrics);
        // The prompt appears asynchronously, so the test waits until the shadow reports it.
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        awaitCalls(2);
        assertEquals(Arrays.asList("recognised", "unlocked true"), calls);
        assertTrue(manager.isUnlocked());
    }

    @Test
    public void fiveWrongPinsResetTheWalletRemotely() throws Exception {
        register();
        lock();
        // Each wrong PIN waits for its error, so the attempts are counted in order; reaching the
        // limit resets the wallet on the server and locally.
        for (int i = 0; i < manager.getNumOfMaxUnlockAttempts(); i++) {
            Result<Boolean> wrong = new Result<>();
            manager.unlockWithPin("9999".getBytes(StandardCharsets.UTF_8), true, wrong);
            wrong.error();
        }
        // Both the server-side deletion and the state returning to new are waited for, since they
        // may finish after the last error.
        waitFor(() -> !backend.hasWallet(wallet) && manager.getState() == BCSdkState.SDK_NEW);
        awaitCalls(1);
        assertEquals("reset", calls.get(0));
    }

    @Test
    public void changesThePinOnTheServerAndLocally() throws Exception {
        register();
        String card = addCard("Girocard");
        boolean[] loyalty = new boolean[1];
        manager.setLoyalityCallback(() -> loyalty[0] = true);
        // A pushed message with a title and body reaches the loyalty callback and is kept for
        // later reading.
        backend.pushMessage(wallet, new JSONObject().put("title", "10 points").put("body", "Thanks"));
        waitFor(() -> loyalty[0]); // a loyalty message kept in storage while the PIN changes
        byte[] newPin = "567890".getBytes(StandardCharsets.UTF_8);
        Result<Boolean> changed = new Result<>();
        manager.changePin(PIN, newPin, false, changed);
        assertTrue(changed.get());
        unlock(newPin);
        Result<BCBarcode> barcode = new Result<>();
        manager.requestBarcodeForCard(card, barcode); // the server compares the new secret
        String code = barcode.get().getOnlineLongCode();
        // Matching the backend's last barcode shows that the server accepted a request made after
        // unlocking with the new PIN.
        assertEquals(backend.lastBarcode(wallet), code);
        // The loyalty message stored before the change can still be read after it.
        assertEquals("10 points", manager.getValidatedLoyaltyNotification().getTitle());
    }

    @Test
    public void aWrongOldPinIsRefusedAndTheSessionGoesOn() throws Exception {
        register();
        String card = addCard("Girocard");
        Result<Boolean> changed = new Result<>();
        try {
            // The wrong old PIN is refused with a thrown exception, not through the callback.
            manager.changePin("4321".getBytes(StandardCharsets.UTF_8), "567890".getBytes(StandardCharsets.UTF_8), false, changed);
            fail("a wrong old PIN is refused as a wrong PIN is at unlock");
        } catch (BCTokenSDKLockedException e) {
            // refused before the session key changes
        }
        Result<BCBarcode> barcode = new Result<>();
        manager.requestBarcodeForCard(card, barcode); // the same session: the server compares the right secret
        String code = barcode.get().getOnlineLongCode();
        assertEquals(backend.lastBarcode(wallet), code);
        // With the session now locked, the same wrong old PIN is refused again, and the right PIN
        // still unlocks with no failures counted.
        lock();
        try {
            manager.changePin("4321".getBytes(StandardCharsets.UTF_8), "567890".getBytes(StandardCharsets.UTF_8), false, changed);
            fail("a wrong old PIN is refused on a locked session too");
        } catch (BCTokenSDKLockedException e) {
            // the right PIN still unlocks the next time
        }
        Result<Boolean> unlocked = new Result<>();
        manager.unlockWithPin(PIN, true, unlocked);
        assertTrue(unlocked.get());
        assertEquals(0, manager.getNumOfFailedUnlocks());
    }

    @Test
    public void resetDeletesTheWallet() throws Exception {
        register();
        manager.reset();
        // The reset callback marks the end of the reset; only then are the state and the server
        // checked.
        waitFor(() -> calls.contains("reset"));
        assertEquals(BCSdkState.SDK_NEW, manager.getState());
        assertFalse(backend.hasWallet(wallet));
    }

    @Test
    public void listsShowsAndRemovesCards() throws Exception {
        register();
        // Cards are added directly on the backend, so the first getCards is what brings both into
        // the SDK.
        String giro = backend.addCard(wallet, "Girocard");
        String debit = backend.addCard(wallet, "Debit");
        Result<List<BCCard>> cards = new Result<>();
        manager.getCards(cards);
        assertEquals(2, cards.get().size());
        Result<BCCard> detail = new Result<>();
        manager.getCardDetail(debit, detail);
        assertEquals("Debit", detail.get().getDisplayName());
        Result<Boolean> onboarded = new Result<>();
        manager.hasOnboardedCards("host.app", onboarded);
        assertTrue(onboarded.get());

        Result<Boolean> removed = new Result<>();
        manager.removeCard(giro, removed);
        assertTrue(removed.get());
        // After the removal, the offline list already holds one card, before any new fetch.
        assertEquals(1, manager.getOfflineCards().size());
        Result<List<BCCard>> after = new Result<>();
        manager.getCards(after);
        assertEquals(debit, after.get().get(0).getReference());
    }

    @Test
    public void aCardTheServerNoLongerKnowsIsNoCard() throws Exception {
        register();
        String card = addCard("Girocard");
        Result<Boolean> removed = new Result<>();
        manager.removeCard(card, removed);
        removed.get();
        Result<BCCard> detail = new Result<>();
        manager.getCardDetail(card, detail);
        // A removed card is afterwards reported as no card at all, rather than as some other
        // error.
        assertTrue(detail.error() instanceof BCTokenNoCardException);
    }

    @Test
    public void handsOutBarcodesOnlineThenOffline() throws Exception {
        register();
        String card = addCard("Girocard");
        Result<BCBarcode> first = new Result<>();
        // With no stored barcode the return is null, and the barcode comes from the server through
        // the callback.
        assertNull(manager.requestBarcodeForCard(card, first)); // nothing stored yet: the server's barcode
        String code = first.get().getOnlineLongCode();
        assertEquals(backend.lastBarcode(wallet), code);

        setOnline(false);
        Result<BCBarcode> offline = new Result<>();
        // Offline, a stored barcode is returned at once and the callback receives a no-network
        // error.
        String stored = manager.requestBarcodeForCard(card, offline); // one of the offline barcodes
        assertNotNull(stored);
        assertTrue(offline.error() instanceof BCTokenNoNetworkException);

        setOnline(true);
        Result<BCBarcode> online = new Result<>();
        String next = manager.requestBarcodeForCard(card, online);
        online.get();
        assertNotNull(next);
        // Back online, the next request reports the offline barcode it handed out as used.
        assertTrue(backend.usedTokens(wallet, card).contains(stored)); // reported as used
    }

    @Test
    public void aBarcodeNeedsACardTheServerStillAccepts() throws Exception {
        register();
        String card = addCard("Girocard");
        // A card suspended on the server makes the barcode request fail with a card-state error.
        backend.setCardState(wallet, card, "SUSPENDED");
        Result<BCBarcode> suspended = new Result<>();
        manager.requestBarcodeForCard(card, suspended);
        assertTrue(suspended.error() instanceof BCTokenCardInvalidStateException);
    }

    @Test
    public void approvesAndCancelsOrdersPushedOverTheSocket() throws Exception {
        register();
        String card = addCard("Girocard");
        String approved = backend.pushOrder(wallet, card, 1250, "Shop");
        awaitCalls(1);
        // The backend's order uses EUR and allows tips with hints 100 and 200.
        assertEquals("order 1250 EUR Shop true [100, 200] PAYMENT", calls.get(0));
        Result<Boolean> approve = new Result<>();
        // Approving with a tip of 200 sets the order to APPROVED:200 on the backend.
        manager.approvePayment(ids.get(0), "", 200, approve);
        assertTrue(approve.get());
        assertEquals("APPROVED:200", backend.orderState(wallet, approved));

        String cancelled = backend.pushOrder(wallet, card, 800, "Shop");
        awaitCalls(2);
        Result<Boolean> cancel = new Result<>();
        // Cancelling sends the last barcode and leaves the order CANCELLED with no tip.
        manager.cancelPayment(ids.get(1), backend.lastBarcode(wallet), cancel);
        assertTrue(cancel.get());
        assertEquals("CANCELLED:0", backend.orderState(wallet, cancelled));

        Result<Boolean> again = new Result<>();
        // An order that was already cancelled cannot be approved, and the SDK refuses it.
        manager.approvePayment(ids.get(1), "", 0, again);
        assertTrue(again.error() instanceof BCTokenNotAllowedException);
    }

    @Test
    public void confirmsMerchantTokens() throws Exception {
        register();
        String card = addCard("Girocard");
        String token = backend.pushMerchantTokenConfirmationRequest(wallet, card, 500, "Shop");
        awaitCalls(1);
        assertEquals("merchant token 500 EUR Shop", calls.get(0));
        Result<Boolean> approve = new Result<>();
        manager.approveMerchantTokenRequest(ids.get(0), approve);
        assertTrue(approve.get());
        // Approving by event id marks the token confirmed on the backend; a later update reaches
        // onMerchantTokenUpdate with its state.
        assertEquals("confirmed", backend.merchantTokenState(wallet, token));
        backend.pushMerchantTokenUpdate(wallet, card, "USER_CONFIRMED");
        awaitCalls(2);
        assertEquals("merchant token update USER_CONFIRMED", calls.get(1));
    }

    @Test
    public void approvesAnInAppPayment() throws Exception {
        register();
        addCard("Girocard");
        String[] answer = new String[2];
        manager.approvePayment("merchant-jwt", "order-77", new BCTokenManager.BCTokenApproveResultCallback() {
            @Override
            public void onResult(String barcode, String code) {
                answer[0] = barcode;
                answer[1] = code;
            }

            @Override
            public void onError(BCTokenException e) {
                answer[1] = "error";
            }
        });
        // The callback sets the code last, or writes "error", so waiting on that slot covers both
        // outcomes.
        waitFor(() -> answer[1] != null);
        assertEquals(backend.lastBarcode(wallet), answer[0]);
        // The returned barcode is the backend's latest one and ends with the returned code.
        assertTrue(answer[0].endsWith(answer[1]));
    }

    @Test
    public void postsQrCodes() throws Exception {
        register();
        Result<BCTokenQRCodeResponse> link = new Result<>();
        manager.postQRCode("https://shop.example/pay", "Shop", "mini-1", link);
        // A web link is answered as an internal web view for the same link; unknown text is
        // answered with an ERROR action rather than a callback error.
        assertEquals(BCTokenQRCodeResponse.QRCodeAction.WEBVIEW_INTERNAL, link.get().getAction());
        assertEquals("https://shop.example/pay", link.get().getWebViewUrl());
        Result<BCTokenQRCodeResponse> unknown = new Result<>();
        manager.postQRCode("garbage", unknown);
        assertEquals(BCTokenQRCodeResponse.QRCodeAction.ERROR, unknown.get().getAction());
    }

    @Test
    public void answersWebUrls() throws Exception {
        register();
        String card = addCard("Girocard");
        List<Result<String>> urls = new ArrayList<>();
        // Eight URL requests run at once, each with its own Result, and every answer must lie
        // under the backend's /web/ path.
        for (int i = 0; i < 8; i++) {
            urls.add(new Result<>());
        }
        manager.getNewCardUrl(urls.get(0));
        manager.getPortalUrl(urls.get(1));
        manager.getBottomSheetWebViewUrl(urls.get(2));
        manager.requestOnboardingUrl("app://back", urls.get(3));
        manager.requestPortalUrlForCard(card, "app://back", BCPortalDeepLink.NONE, urls.get(4));
        manager.requestTimelineViewUrl(urls.get(5));
        manager.requestDiscoverViewUrl(urls.get(6));
        manager.requestVasPaymentSuccessUrl(urls.get(7));
        for (Result<String> url : urls) {
            assertTrue(url.get(), url.get().startsWith("https://" + backend.domain() + "/web/"));
        }
        // The onboarding URL names the wallet, and the card portal URL names the card.
        assertTrue(urls.get(3).get().contains(wallet));
        assertTrue(urls.get(4).get().contains(card));
        Result<String> terms = new Result<>();
        manager.requestTermsOfConditionsUrl(terms);
        assertNotNull(terms.get());
    }

    @Test
    public void requestsMenusAndTutorial() throws Exception {
        register();
        String giro = addCard("Girocard");
        addCard("Debit");
        Result<BCCardMenu> menus = new Result<>();
        manager.requestCardMenus(menus);
        List<String> order = new ArrayList<>();
        for (BCCard c : manager.getOfflineCards()) {
            order.add(c.getReference());
        }
        // The menu's card section lists the cards in the same order as the offline card list.
        assertEquals(order, Arrays.asList(menus.get().getCardSection().get(0).getId(), menus.get().getCardSection().get(1).getId()));
        Result<BCCardMenu> one = new Result<>();
        manager.requestCardMenuItemsForCard(giro, one);
        assertEquals("Girocard", one.get().getCardSection().get(0).getName());
        Result<BCTutorial> tutorial = new Result<>();
        manager.requestTutorial(tutorial);
        assertFalse(tutorial.get().getPages().isEmpty());
    }

    @Test
    public void requestsOneOffTokensAndRetailers() throws Exception {
        register();
        Result<String> cardRequest = new Result<>();
        manager.requestCardRequestToken(cardRequest);
        Result<String> loyaltyClaim = new Result<>();
        manager.requestLoyaltyClaimToken(loyaltyClaim);
        // The card request token has three dot-separated parts, as a JWT does, and differs from
        // the loyalty claim token.
        assertEquals(3, cardRequest.get().split("\\.").length);
        assertFalse(cardRequest.get().equals(loyaltyClaim.get()));

        backend.addRetailer("Shop-1", "Shop One", "#ff0000", "https://shop.example/logo.png");
        Result<BCRetailer> retailer = new Result<>();
        // The lookup uses a different case from the added retailer id, and an unknown id gives an
        // error.
        manager.getRetailerDetail("SHOP-1", retailer);
        assertEquals("Shop One", retailer.get().getDisplayName());
        Result<BCRetailer> unknown = new Result<>();
        manager.getRetailerDetail("nobody", unknown);
        assertNotNull(unknown.error());
    }

    @Test
    public void acknowledgesNotificationsAndKeepsLoyaltyMessages() throws Exception {
        register();
        String card = addCard("Girocard");
        backend.pushNotification(wallet, card, "INFO", "Hello", "A new offer");
        awaitCalls(1);
        Result<Boolean> ack = new Result<>();
        manager.acknowledgeNotification(ids.get(0), BCAcknowledgeType.ACCEPTED, ack);
        assertTrue(ack.get());
        // The acknowledgement reaches the backend as a callback message whose payload carries the
        // ack as lower-case text.
        JSONObject callback = backend.awaitReceived("callback", 20000);
        assertEquals("accepted", callback.getJSONObject("payload").getString("ack"));

        boolean[] loyalty = new boolean[1];
        manager.setLoyalityCallback(() -> loyalty[0] = true);
        backend.pushMessage(wallet, new JSONObject().put("title", "10 points").put("body", "Thanks"));
        waitFor(() -> loyalty[0]);
        assertEquals("10 points", manager.getValidatedLoyaltyNotification().getTitle());
        // Clearing removes the kept loyalty message.
        manager.clearLoyaltyNotification();
        assertNull(manager.getValidatedLoyaltyNotification());
    }

    @Test
    public void keepsLegalTermsAndLanguage() throws Exception {
        register();
        // A custom provider supplies version 2 of the legal text; after acceptance getLegal gives
        // null, while the privacy URL is kept.
        manager.setCustomLegalProvider(() -> new BCLegal(2, "Terms", "…", "https://legal.example/privacy"));
        Result<BCLegal> synced = new Result<>();
        manager.syncLegal(synced);
        assertEquals(2, synced.get().getVersion());
        assertNotNull(manager.getLegal());
        manager.acceptLegalTerms();
        assertNull(manager.getLegal());
        assertEquals("https://legal.example/privacy", manager.getPrivacyUrl());

        manager.setLanguages(Arrays.asList(BCLanguage.EN));
        // The chosen language reaches the server with the next request, here a card fetch.
        manager.getCards(new Result<>());
        waitFor(() -> "EN".equals(backend.language(wallet)));
    }

    @Test
    public void deliversChargesBurnsAndPings() throws Exception {
        register();
        String card = addCard("Girocard");
        backend.pushCharge(wallet, card, 1250, "Shop", true);
        backend.pushCharge(wallet, card, 300, "Kiosk", false);
        backend.pushTokenBurned(wallet, "9123", false);
        awaitCalls(3);
        // Charges and burns arrive in the order pushed, and success or failure follows the flag
        // given to pushCharge.
        assertEquals(Arrays.asList("succeeded 1250 Shop", "failed 300 Kiosk", "burned 9123 false"), calls);
        backend.pushNotification(wallet, card, "SURVEY", "Survey", "A type the SDK does not know"); // dropped, the socket stays
        backend.pushPing(wallet, new JSONObject().put("n", 7));
        // The pong echoes the ping's payload, which shows that the socket still works after the
        // unknown notification.
        assertEquals(7, backend.awaitReceived("pong", 20000).getJSONObject("payload").getInt("n"));
        // An ack_notifications message still reaches the backend.
        assertNotNull(backend.awaitReceived("ack_notifications", 20000));
    }

    @Test
    public void signsTransactionsOnlyForItsOwnBarcodes() throws Exception {
        register();
        String card = addCard("Girocard");
        Result<BCBarcode> barcode = new Result<>();
        manager.requestBarcodeForCard(card, barcode);
        String code = barcode.get().getOnlineLongCode();
        JSONObject request = backend.pushSignatureRequest(wallet, code, 1250, "Shop");
        // The SDK signs a transaction for a barcode it handed out, and the backend checks the
        // signed reply against its request.
        assertEquals("ok", backend.checkSignedTx(wallet, backend.awaitReceived("signed_tx", 20000).getJSONObject("payload"), request));
        backend.pushSignatureRequest(wallet, code, 1250, "Shop"); // each barcode is signed once
        // A second request for the same barcode is answered with not_found.
        assertEquals("not_found", backend.awaitReceived("signed_tx", 20000).getJSONObject("payload").getString("code"));
    }

    @Test
    public void replaysCachedEventsInOrderAfterUnlock() throws Exception {
        register();
        String card = addCard("Girocard");
        // These events are pushed while the session is locked and the socket closed; after unlock
        // they reach the callbacks in the order they were pushed.
        lock();
        backend.pushOrder(wallet, card, 100, "First");
        backend.pushCharge(wallet, card, 200, "Second", true);
        backend.pushTokenBurned(wallet, "9333", true);
        unlock(PIN);
        awaitCalls(3);
        assertEquals(Arrays.asList("order 100 EUR First true [100, 200] PAYMENT", "succeeded 200 Second", "burned 9333 true"), calls);
    }
}
