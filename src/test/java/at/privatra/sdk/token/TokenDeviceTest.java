/*
 * Tests of the token SDK's on-device parts that need no backend: manager start-up before
 * registration, the PIN-keyed encrypted storage, the card cache and its barcodes, fingerprint
 * unlock, the certificate request and JWT parsing. Each test installs AndroidKeyStoreStandIn and
 * clears the manager and card-storage singletons by reflection, so the SDK starts as if in a new
 * process. The storage tests share one keystore alias and the application's shared preferences
 * file, which is also how one test reads the raw stored values.
 */
package at.privatra.sdk.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import at.privatra.sdk.token.stub.AndroidKeyStoreStandIn;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Device-side rules of the token SDK that need no backend.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenDeviceTest {
    /**
     * Alias of the keystore key that the storage tests hand to KeyStoreManager; reusing it lets a
     * second storage instance read what the first one wrote.
     */
    private static final String CRYPTO_ALIAS = "at.privatra.sdk.token.BC_TOKEN_CRYPTO";
    private final byte[] pin = "1234".getBytes(StandardCharsets.UTF_8);
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Installed before any KeyStoreManager is created, since those reach the key store.
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        // The SDK's singletons outlive a test's application: start each test as a new process.
        for (java.lang.reflect.Field field : new java.lang.reflect.Field[]{
                BCTokenManager.Instance.class.getDeclaredField("sharedImpl"), BCTokenCardStorage.class.getDeclaredField("instance")}) {
            // The fields are private and static, so access is opened first and null is set with no
            // instance.
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void initBeforeRegistration() throws Exception {
        final BCTokenManager.BCTokenResetCallback reset = new BCTokenManager.BCTokenResetCallback() {
            public void onReset() {
            }

            public void onResetInvalidKeystore() {
            }

            public void onError(BCTokenException exception) {
            }
        };
        // The host string points at a port with nothing listening; no step in this test goes to
        // the network.
        BCTokenManager manager = BCTokenManager.Instance.init(context, BCTokenManager.Environment.STAGING, reset, BCDomain.BCE, "127.0.0.1:1");
        assertSame(manager, BCTokenManager.Instance.get());
        assertEquals(BCSdkState.SDK_NEW, manager.getState());
        assertEquals(BCTokenManager.Environment.STAGING, manager.getEnvironment());
        // Before registration the state is new, the limit of unlock attempts is five and nothing
        // is unlocked.
        assertEquals(5, manager.getNumOfMaxUnlockAttempts());
        assertFalse(manager.isUnlocked());
        try {
            // The PIN length is refused until a PIN exists.
            manager.getPinLength();
            fail("PIN length before registration");
        } catch (BCTokenNotAllowedException expected) {
        }
        try {
            // A two-digit PIN is rejected with a thrown exception rather than through the
            // callback, which is null here.
            manager.setupPin("12".getBytes(StandardCharsets.UTF_8), "host", false, null);
            fail("too short PIN accepted");
        } catch (BCTokenInvalidPinLengthException expected) {
        }
    }

    @Test
    public void storageRefusesWrongSecretAndRekeysOnPinChange() throws Exception {
        SecureTokenStorage storage = new SecureTokenStorage(context, new KeyStoreManager(context, CRYPTO_ALIAS, false),
                BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING, BCRandomMode.URANDOM);
        storage.setSecret(pin);
        storage.putString(pin, "KEY_CARDS", "cards");
        storage.lock();
        byte[] wrong = "9999".getBytes(StandardCharsets.UTF_8);
        try {
            // The wrong secret throws on unlock, and used for a read it yields null rather than
            // the value.
            storage.unlock(wrong);
            fail("wrong secret unlocked");
        } catch (CryptoException expected) {
        }
        assertNull(storage.getSecureString(wrong, "KEY_CARDS"));
        // Locked again so that the next read has to unlock with the right PIN.
        storage.lock();
        assertEquals("cards", storage.getSecureString(pin, "KEY_CARDS"));

        byte[] newPin = "567890".getBytes(StandardCharsets.UTF_8);
        try {
            // The storage is unlocked at this point, yet changeSecret still checks the old secret
            // it is given.
            storage.changeSecret(wrong, newPin, new String[0]); // unlocked, but not with this secret
            fail("wrong old secret accepted");
        } catch (CryptoException expected) {
        }
        // After the change the value reads with the new PIN and no longer with the old one, so the
        // stored data now depends on the new secret alone.
        storage.changeSecret(pin, newPin, new String[0]);
        storage.lock();
        assertEquals("cards", storage.getSecureString(newPin, "KEY_CARDS"));
        storage.lock();
        assertNull(storage.getSecureString(pin, "KEY_CARDS"));
    }

    @Test
    public void storageEncryptsEachValueWithItsOwnIv() throws Exception {
        SecureTokenStorage storage = new SecureTokenStorage(context, new KeyStoreManager(context, CRYPTO_ALIAS, false),
                BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING, BCRandomMode.URANDOM);
        storage.setSecret(pin);
        storage.putString(pin, "KEY_CARDS", "cards");
        // The same plain text stored under two keys must give different stored text, which shows
        // that each value gets its own IV.
        storage.putString(pin, "KEY_JWT_TOKEN", "cards");
        SharedPreferences prefs = context.getSharedPreferences("at.privatra.sdk.token.BCTokenSharedPreferences", Context.MODE_PRIVATE);
        assertFalse(prefs.getString("KEY_CARDS", "").equals(prefs.getString("KEY_JWT_TOKEN", "")));
        // a value stored before, under the one IV kept in KEY_CRYPTO_IV, still reads
        String[] ivAndValue = prefs.getString("KEY_CARDS", "").split(":");
        prefs.edit().putString("KEY_CRYPTO_IV", ivAndValue[0]).putString("KEY_CARDS", ivAndValue[1]).commit();
        // A new storage over the same preferences and alias reads the older layout back.
        assertEquals("cards", new SecureTokenStorage(context, new KeyStoreManager(context, CRYPTO_ALIAS, false),
                BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING, BCRandomMode.URANDOM).getSecureString(pin, "KEY_CARDS"));
    }

    @Test
    public void cardCacheKeepsValidBarcodesAndDropsDeletedCards() throws Exception {
        BCTokenCardStorage storage = BCTokenCardStorage.getInstance(context, new KeyStoreManager(context, CRYPTO_ALIAS, false), BCRandomMode.URANDOM);
        // Starts from empty card storage before the PIN is stored and validated.
        storage.clearStorage();
        storage.storePin(pin);
        assertTrue(storage.validateSecret(pin));
        // A new cache is locked, and reads throw until it is unlocked with the PIN.
        CardCache cache = new CardCache(storage);
        try {
            cache.getAllCards();
            fail("locked cache");
        } catch (BCTokenSDKLockedException expected) {
        }
        cache.unlock(pin);
        long now = new Date().getTime();
        LinkedList<CardTokenDto> cards = new LinkedList<>();
        // The first card has one barcode already expired and two that stay valid for one and two
        // more minutes. Its display name holds quotes, to check that they survive storage.
        cards.add(new CardTokenDto(new JSONObject().put("id", "s1").put("reference", "r1").put("state", "ACTIVE")
                .put("display_name", "Say \"hi\"").put("overlay", new JSONObject().put("type", "INFO").put("title", "New"))
                .put("offline_barcodes", new org.json.JSONArray()
                        .put(barcode("old", now - 60_000)).put(barcode("b1", now + 60_000)).put(barcode("b2", now + 120_000)))));
        // A card in state DELETED is expected to be left out of the cache.
        cards.add(new CardTokenDto(new JSONObject().put("id", "s2").put("reference", "r2").put("state", "DELETED")));
        cache.replaceCards(cards);

        // Validating drops the expired barcode, so b1 is popped first and b2 is all that remains.
        cache.validateBarcodes("r1");
        assertEquals("b1", cache.popBarcode("r1"));
        assertEquals("b2", cache.getBarcodes("r1"));

        // A second cache over the same storage reads back what the first one stored, showing that
        // the cards and the remaining barcode were persisted.
        CardCache reloaded = new CardCache(storage);
        reloaded.unlock(pin);
        assertEquals(1, reloaded.getAllCards().size());
        assertNull(reloaded.getCard("r2"));
        BCCard card = reloaded.getCard("r1");
        assertEquals("s1", card.getId());
        assertEquals("Say \"hi\"", card.getDisplayName());
        assertEquals("New", card.getOverlay().getTitle());
        assertTrue(card.isActive());
        assertEquals("s1", reloaded.getServerCardId("r1"));
        assertEquals("b2", reloaded.popBarcode("r1"));
        // Popping the last barcode leaves none, so the next pop gives null.
        assertNull(reloaded.popBarcode("r1"));
    }

    private static JSONObject barcode(String code, long validUntil) throws Exception {
        // valid_until uses the same short UTC text format that the SDK parses.
        return new JSONObject().put("barcode", code).put("valid_until",
                at.privatra.sdk.core.BCDateTimeUtil.dateToString(new Date(validUntil), at.privatra.sdk.core.BCDateTimeUtil.DATE_FORMAT_SHORT_UTC));
    }

    @Test
    public void fingerprintHandsBackStoredPinAfterLockUntilDeactivated() throws Exception {
        BCTokenCardStorage storage = BCTokenCardStorage.getInstance(context, new KeyStoreManager(context, CRYPTO_ALIAS, false), BCRandomMode.URANDOM);
        storage.clearStorage();
        BCTokenFingerprintManager fingerprint = new BCTokenFingerprintManager(context, storage);
        // After the secret is stored and reset is called, fingerprint unlock is still active.
        fingerprint.storeSecret(pin);
        fingerprint.reset();
        assertTrue(fingerprint.isActive());
        final java.util.List<Object> results = new java.util.ArrayList<>();
        BCTokenFingerprintManager.FingerprintCallback callback = new BCTokenFingerprintManager.FingerprintCallback() {
            public void onAuthenticated(byte[] secret) {
                results.add(new String(secret, StandardCharsets.UTF_8));
            }

            public void onError(BCTokenFingerprintException exception) {
                results.add(exception.getCode());
            }

            public void onFailed(String message) {
                results.add("failed");
            }
        };
        android.hardware.fingerprint.FingerprintManager manager = context.getSystemService(android.hardware.fingerprint.FingerprintManager.class);
        org.robolectric.shadows.ShadowFingerprintManager shadow = org.robolectric.shadow.api.Shadow.extract(manager);
        // The shadow reports hardware and one enrolled fingerprint, so authentication can start.
        shadow.setIsHardwareDetected(true);
        shadow.setDefaultFingerprints(1);
        fingerprint.authenticateWithFingerprint(callback);
        // A failed touch records "failed", and the success that follows hands back the stored PIN.
        shadow.authenticationFails();
        shadow.authenticationSucceeds();
        fingerprint.deactivate();
        assertFalse(fingerprint.isActive());
        // Once deactivated, a request ends in an error callback with code -2 rather than the PIN.
        fingerprint.authenticateWithFingerprint(callback);
        shadow.authenticationSucceeds();
        assertEquals(java.util.Arrays.asList("failed", "1234", -2), results);
    }

    @Test
    public void csrCarriesDeviceKeyAndParses() throws Exception {
        KeyStoreManager keys = new KeyStoreManager(context, "at.privatra.sdk.token.BC_TOKEN_HTTPS_EC", true);
        // The CSR is expected to carry the public key of the key pair under this alias and to be
        // signed with it. So the parsed request's key matches, and it verifies the request's own
        // signature.
        String pem = CsrGenerator.createCsr(keys);
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest((PKCS10CertificationRequest) new PEMParser(new StringReader(pem)).readObject());
        assertArrayEquals(keys.getPublicKey().getEncoded(), csr.getPublicKey().getEncoded());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey())));
    }

    @Test
    public void jwtTopicIsReadAndMalformedTokensRejected() throws Exception {
        // Header and payload are base64url without padding or line breaks, as in a JWT; the third
        // part is arbitrary, since only parsing is tested.
        String payload = android.util.Base64.encodeToString("{\"topic\":\"wallet:42\"}".getBytes(StandardCharsets.UTF_8),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
        String header = android.util.Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
        assertEquals("wallet:42", new JwtParser(header + "." + payload + ".sig").getPayload().getTopic());
        try {
            // A token with only two dot-separated parts is malformed and is refused in the
            // constructor.
            new JwtParser(header + "." + payload);
            fail("two-part token accepted");
        } catch (JwtException expected) {
        }
    }
}
