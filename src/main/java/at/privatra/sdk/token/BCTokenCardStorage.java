/*
 * Stores the token SDK's settings and card data in one SecureTokenStorage, and picks between a
 * legacy and a newer encryption mode when it is built, based on whether state was already written
 * under the legacy one. Values fall into two groups. Some are written with the user's secret:
 * cards, SDK host, certificate UUID, JWT, salt, notification id and the header-signature flag. The
 * rest are written without it through putDefault* or putInt, and preferenceKeys lists those so
 * that rotateKeys and changeSecret treat them apart. Most setters catch the storage's
 * CryptoException and only log it, so the caller gets no error; callers reach the object through
 * getInstance.
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class BCTokenCardStorage {

    /**
     * These strings are passed to the storage exactly as written, including any leading space.
     * Changing one stops reads of values already written under the old string.
     */
    private static final String KEY_PIN_LENGTH = "KEY_PIN_LENGTH";
    private static final String KEY_STATE = "KEY_STATE";
    private static final String KEY_SDK_HOST = "KEY_SDK_HOST";
    private static final String KEY_LEGAL = "KEY_LEGAL";
    private static final String KEY_SHOW_DEFAULT_CARD = " KEY_SHOW_DEFAULT_CARD";
    private static final String KEY_PORTAL_URL = " KEY_PORTAL_URL";
    private static final String KEY_NUM_OF_FAILED_UNLOCKS = "KEY_NUM_OF_FAILED_UNLOCKS";
    private static final String KEY_NEW_CARD_URL = " KEY_NEW_CARD_URL";
    private static final String KEY_FINGERPRINT = "KEY_FINGERPRINT";
    private static final String KEY_FINGERPRINT_IV = "KEY_FINGERPRINT_IV";
    private static final String KEY_FINGERPRINT_ACTIVE = "KEY_FINGERPRINT_ACTIVE";
    private static final String KEY_CARD_POS = " KEY_CARD_POS";
    private static final String KEY_CERT_UUID = "KEY_CERT_UUID";
    private static final String KEY_PRIVATRA_ID = "KEY_PRIVATRA_ID";
    private static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
    private static final String KEY_ACTIVE_USER_ID = "KEY_ACTIVE_USER_ID";
    private static final String EXTENDED_CUSTOM_TEXT_PROVIDER = "ENABLE_EXTENDED_CUSTOM_TEXT_PROVIDER";
    private static final String KEY_ACCOUNTS = "KEY_ACCOUNTS";
    private static final String KEY_CARDS = "KEY_CARDS";
    private static final String KEY_JWT_TOKEN = "KEY_JWT_TOKEN";
    private static final String LOYALTY_NOTIFICATION = "LOYALTY_NOTIFICATION";
    private static final String KEY_UI_SDK_CONFIG = " KEY_UI_SDK_CONFIG";
    private static final String KEY_BOTTOM_SHEET_WEB_VIEW_URL = " KEY_BOTTOM_SHEET_WEB_VIEW_URL";
    private static final String KEY_HAS_ONBOARDED_CARDS = "KEY_HAS_ONBOARDED_CARDS";
    private static final String KEY_SHOW_CARD_SETTINGS = " KEY_SHOW_CARD_SETTINGS";
    private static final String KEY_ACCEPTED_LEGAL_VERSION = "KEY_ACCEPTED_LEGAL_VERSION";

    /**
     * The keys stored without the secret (putDefault*, putInt), passed to rotateKeys in
     * migrateSecurity and to changeSecret, which re-encrypt every key not listed with the secret.
     * A new key stored without the secret must be listed here.
     */
    private static final String[] preferenceKeys = {
            KEY_DEVICE_ID, KEY_STATE, KEY_NUM_OF_FAILED_UNLOCKS,
            KEY_PRIVATRA_ID, KEY_ACTIVE_USER_ID, KEY_PIN_LENGTH,
            KEY_FINGERPRINT, KEY_FINGERPRINT_ACTIVE, KEY_FINGERPRINT_IV,
            KEY_CARD_POS, KEY_PORTAL_URL, KEY_NEW_CARD_URL,
            KEY_BOTTOM_SHEET_WEB_VIEW_URL, KEY_SHOW_DEFAULT_CARD,
            KEY_SHOW_CARD_SETTINGS, KEY_UI_SDK_CONFIG,
            KEY_HAS_ONBOARDED_CARDS, EXTENDED_CUSTOM_TEXT_PROVIDER,
            KEY_LEGAL, KEY_ACCEPTED_LEGAL_VERSION, LOYALTY_NOTIFICATION};

    private static final String TAG = "BCTokenSharedPreferencesManager";

    /**
     * Process-wide instance built lazily by getInstance.
     */
    private static BCTokenCardStorage instance;

    private boolean initialized;

    /**
     * Records which mode the stored data uses. Only migrateSecurity moves it from the legacy mode
     * to the newer one.
     */
    private BCSecurityMode securityMode;

    /**
     * Assigned only in the constructor and never replaced, so it stays the same object after
     * migrateSecurity succeeds.
     */
    private SecureTokenStorage storage;

    /**
     * Once a built instance exists, later calls return it and ignore the context, key store
     * manager and random mode they pass. A CryptoException from the constructor reaches the caller
     * and leaves the field unchanged.
     */
    protected static BCTokenCardStorage getInstance(Context context, KeyStoreManager keyStoreManager, BCRandomMode randomMode) throws CryptoException {
        if (instance == null || !instance.initialized) {
            instance = new BCTokenCardStorage(context, keyStoreManager, randomMode);
        }
        return instance;
    }

    private BCTokenCardStorage(Context context, KeyStoreManager keyStoreManager, BCRandomMode randomMode) throws CryptoException {
        // Preferences file shared with the legacy storage. If it has no KEY_STATE entry, it is
        // treated as holding nothing usable and is wiped before either storage is created.
        SharedPreferences sharedPreferencesOld = context.getSharedPreferences("at.privatra.sdk.token.BCTokenSharedPreferences", Context.MODE_PRIVATE);

        if (!sharedPreferencesOld.contains(KEY_STATE)) {
            sharedPreferencesOld.edit().clear().apply();
        }

        // Both storages are created up front. The legacy one is only needed to probe whether state
        // exists under the old mode.
        SecureTokenStorage storageNew = new SecureTokenStorage(context, keyStoreManager, BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING, randomMode);
        SecureTokenStorage storageOld = new SecureTokenStorage(context, keyStoreManager, BCSecurityMode.RSA_ECB_PKCS1PADDING_AND_AES_EBC_PKCS7PADDING, randomMode);

        // The sentinel comes back only when no state can be read through the legacy mode. In that
        // case the data is taken to be new or already in the newer format.
        String keyState = storageOld.getString(KEY_STATE, "default_value");

        // Data stored under the legacy security mode keeps using it until it is migrated
        if (keyState.equals("default_value")) {
            storage = storageNew;
            securityMode = BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING;
        } else {
            storage = storageOld;
            securityMode = BCSecurityMode.RSA_ECB_PKCS1PADDING_AND_AES_EBC_PKCS7PADDING;
        }

        initialized = true;
    }

    protected final void setSdkHost(String sdkHost, byte[] secret) {
        try {
            storage.putString(secret, KEY_SDK_HOST, sdkHost);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put SDK HOST to shared preferences!");
        }
    }

    protected final void setShowCardSettings(boolean showCardSettings) {
        try {
            storage.putDefaultBoolean(KEY_SHOW_CARD_SETTINGS, showCardSettings);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put SHOW CARD SETTINGS to shared preferences!");
        }
    }

    protected final void setNewCardUrl(String newCardUrl) {
        try {
            storage.putDefaultString(KEY_NEW_CARD_URL, newCardUrl);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put NEW CARD URL to shared preferences!");
        }
    }

    protected final void setShowDefaultCard(boolean showDefaultCard) {
        try {
            storage.putDefaultBoolean(KEY_SHOW_DEFAULT_CARD, showDefaultCard);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put SHOW DEFAULT CARD to shared preferences!");
        }
    }

    protected final void setPortalUrl(String portalUrl) {
        try {
            storage.putDefaultString(KEY_PORTAL_URL, portalUrl);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put PORTAL URL to shared preferences!");
        }
    }

    /**
     * setSecret runs first, and a failure there aborts the call. The PIN length is then saved
     * without the secret so it can be read while locked; a 6-byte secret stores 6. A failure
     * saving the length is only logged.
     */
    protected final void storePin(byte[] secret) throws BCTokenException, CryptoException {
        storage.setSecret(secret);
        try {
            storage.putInt(secret.length, KEY_PIN_LENGTH);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put PIN LENGTH to shared preferences!");
        }
    }

    protected final String getOrCreateDeviceId() {
        // The device id is created on first use. If the random UUID cannot be saved, this call
        // still returns it, but the next call generates a different one.
        String deviceId = storage.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            try {
                storage.putDefaultString(KEY_DEVICE_ID, deviceId);
            } catch (CryptoException e) {
                BCLog.e(TAG, "Failed to put DEVICE ID to shared preferences!");
            }
        }
        return deviceId;
    }

    protected final void migrateSecurity(byte[] secret) {
        // Runs only while the data is in the legacy mode, so a second call after a successful
        // migration does nothing.
        if (securityMode == BCSecurityMode.RSA_ECB_PKCS1PADDING_AND_AES_EBC_PKCS7PADDING) {
            try {
                // The listed keys are those held without the secret; the storage re-encrypts the
                // remaining keys with the given secret.
                storage.rotateKeys(secret, Arrays.asList(preferenceKeys));
                // Only reached when rotateKeys returns normally. Any exception leaves the mode as
                // legacy and is logged, so a later call tries again.
                securityMode = BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING;
            } catch (Exception e) {
                BCLog.e(TAG, "migrating security failed", e);
            }
        }
    }

    protected final void setFingerprint(byte[] encryptedPin) {
        try {
            storage.putDefaultBytes(KEY_FINGERPRINT, encryptedPin);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put FINGERPRINT to shared preferences!");
        }
    }

    protected final BCLegal getLegal() {
        String legal = storage.getString(KEY_LEGAL, null);
        try {
            // Any exception thrown while parsing the stored text is logged and becomes null.
            return BCLegal.fromJson(legal);
        } catch (Exception e) {
            BCLog.e(TAG, "Failed to get LEGAL from shared preferences!");
            return null;
        }
    }

    protected final void setFingerprintIv(byte[] fingerprintIv) {
        try {
            storage.putDefaultBytes(KEY_FINGERPRINT_IV, fingerprintIv);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put FINGERPRINT IV to shared preferences!");
        }
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not a valid JSON
     * object.
     */
    protected final JSONObject getLoyaltyNotification() {
        JSONObject jsonObject = null;
        String data = storage.getString(LOYALTY_NOTIFICATION, null);
        if (data != null) {
            try {
                jsonObject = new JSONObject(data);
            } catch (JSONException e) {
                BCLog.e(TAG, "Failed to get loyalty notification from shared preferences!");
            }
        }

        return jsonObject;
    }

    /**
     * Checks the secret by unlocking the storage with it. Any CryptoException from unlock gives
     * false instead of an exception.
     */
    protected final boolean validateSecret(byte[] secret) {
        try {
            storage.unlock(secret);
            return true;
        } catch (CryptoException e) {
            BCLog.e(TAG, "Secret validation failed.");
            return false;
        }
    }

    /**
     * Reads the card list stored under the secret. If it cannot be parsed, it falls back to the
     * list under KEY_ACCOUNTS; if that also fails, it returns an empty list rather than null.
     */
    protected final LinkedList<CardTokenDto> getCards(byte[] secret) {
        String data = storage.getSecureString(secret, KEY_CARDS);
        try {
            return BCTokenJsonUtil.listFromJson(CardTokenDto.class, data);
        } catch (TokenParseException e) {
            BCLog.e(TAG, "Failed to get CARDS from shared preferences!");
            data = storage.getSecureString(secret, KEY_ACCOUNTS);
            try {
                return BCTokenJsonUtil.listFromJson(CardTokenDto.class, data);
            } catch (TokenParseException ex) {
                BCLog.e(TAG, "Failed to get ACCOUNTS from shared preferences!");
                return new LinkedList<>();
            }
        }
    }

    protected final BCSdkState getState() {
        // With nothing stored, the default SDK_NEW name is returned. An unknown stored name makes
        // valueOf throw IllegalArgumentException.
        String state = storage.getString(KEY_STATE, BCSdkState.SDK_NEW.name());
        if (state != null) {
            return BCSdkState.valueOf(state);
        }
        return null;
    }

    /**
     * Removes the encrypted PIN and the active flag but keeps the IV under KEY_FINGERPRINT_IV.
     */
    protected final void clearFingerprint() {
        storage.remove(KEY_FINGERPRINT);
        storage.remove(KEY_FINGERPRINT_ACTIVE);
    }

    protected final BCUiSdkConfig getUiSdkConfig() {
        String uiSdkConfig = storage.getString(KEY_UI_SDK_CONFIG, null);
        try {
            // As with getLegal, any exception from parsing, and not only a missing value, leads to
            // the null below.
            return BCUiSdkConfig.Companion.fromJson(uiSdkConfig);
        } catch (Exception e) {
            BCLog.e(TAG, "Failed to get UI SDK CONFIG from shared preferences!");
        }
        return null;
    }

    /**
     * putInt takes the value first and the key second; getAcceptedLegalVersion reads -1 when
     * nothing was saved.
     */
    protected final void setAcceptedLegalVersion(int version) {
        try {
            storage.putInt(version, KEY_ACCEPTED_LEGAL_VERSION);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put ACCEPTED LEGAL VERSION to shared preferences!");
        }
    }

    /**
     * Only CryptoException is caught, so a null legal makes toJson throw NullPointerException to
     * the caller.
     */
    protected final void setLegal(BCLegal legal) {
        try {
            storage.putDefaultString(KEY_LEGAL, legal.toJson());
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put LEGAL to shared preferences!");
        }
    }

    /**
     * The state is stored without the secret, which is what lets the constructor probe KEY_STATE
     * before any unlock.
     */
    protected final void setState(BCSdkState state) {
        try {
            storage.putDefaultString(KEY_STATE, state.name());
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put STATE to shared preferences!");
        }
    }

    protected final void setUiSdkConfig(BCUiSdkConfig config) {
        try {
            storage.putDefaultString(KEY_UI_SDK_CONFIG, config.toJson());
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put UI SDK CONFIG to shared preferences!");
        }
    }

    protected final void setActiveUserId(String activeUserId) {
        try {
            storage.putDefaultString(KEY_ACTIVE_USER_ID, activeUserId);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put ACITVE USER ID to shared preferences!");
        }
    }

    protected final void setCertUuid(String certUuid, byte[] secret) {
        try {
            storage.putString(secret, KEY_CERT_UUID, certUuid);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put CERT UUID to shared preferences!");
        }
    }

    protected final void setLoyaltyNotification(JSONObject loyaltyNotification) {
        try {
            storage.putDefaultString(LOYALTY_NOTIFICATION, loyaltyNotification.toString());
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put loyalty notification to shared preferences!");
        }
    }

    protected final void activateFingerprint() {
        try {
            storage.putDefaultBoolean(KEY_FINGERPRINT_ACTIVE, true);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put FINGERPRINT ACTIVE to shared preferences!");
        }
    }

    protected final void setExtendedCustomTextProvider(boolean enabled) {
        try {
            storage.putDefaultBoolean(EXTENDED_CUSTOM_TEXT_PROVIDER, enabled);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put ENABLE EXTENDED CUSTOM TEXT PROVIDER to shared preferences!");
        }
    }

    /**
     * Notification id, use-header-signature flag and salt have dedicated storage methods that take
     * the secret instead of a key.
     */
    protected final void setNotificationId(byte[] secret, long notificationId) {
        try {
            storage.putNotificationId(secret, notificationId);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put NOTIFICATION ID to shared preferences!");
        }
    }

    /**
     * Writes only KEY_CARDS. Data under KEY_ACCOUNTS is left in place and is still read by
     * getCards when KEY_CARDS cannot be parsed.
     */
    protected final void setCards(byte[] secret, LinkedList<CardTokenDto> cards) {
        try {
            storage.putString(secret, KEY_CARDS, BCTokenJsonUtil.listToJson(cards));
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put CARDS to shared preferences!");
        }
    }

    protected final void setUseHeaderSignature(byte[] secret, boolean useHeaderSignature) {
        try {
            storage.putUseHeaderSignature(secret, useHeaderSignature);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put USE HEADER SIGNATURE to shared preferences!");
        }
    }

    /**
     * Returns true once the storage's changeSecret succeeds, even if saving the new PIN length
     * fails afterwards. Returns false only when changeSecret itself throws CryptoException.
     */
    protected final boolean changeSecret(byte[] secretOld, byte[] secretNew) {
        try {
            storage.changeSecret(secretOld, secretNew, preferenceKeys);
            try {
                storage.putInt(secretNew.length, KEY_PIN_LENGTH);
            } catch (CryptoException e) {
                BCLog.e(TAG, "Failed to put PIN LENGTH to shared preferences!");
            }
            return true;
        } catch (CryptoException e) {
            BCLog.e(TAG, "Change secret failed.");
            return false;
        }
    }

    /**
     * Stored without the secret, so the counter can be read and updated while locked; it reads as
     * 0 until first written.
     */
    protected final void setNumOfFailedUnlocks(int numOfFailedUnlocks) {
        try {
            storage.putInt(numOfFailedUnlocks, KEY_NUM_OF_FAILED_UNLOCKS);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put NUM OF FAILED UNLOCKS to shared preferences!");
        }
    }

    protected final void setPrivatraId(String privatraId) {
        try {
            storage.putDefaultString(KEY_PRIVATRA_ID, privatraId);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put PRIVATRA ID to shared preferences!");
        }
    }

    protected final void setJwtToken(String jwtToken, byte[] secret) {
        try {
            storage.putString(secret, KEY_JWT_TOKEN, jwtToken);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put JWT TOKEN to shared preferences!");
        }
    }

    protected final void setHasOnboardedCards(boolean hasOnboardedCards) {
        try {
            storage.putDefaultBoolean(KEY_HAS_ONBOARDED_CARDS, hasOnboardedCards);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put HAS_ONBOARDED_CARDS to shared preferences!");
        }
    }

    protected final void setSalt(byte[] secret, byte[] salt) {
        try {
            storage.putSalt(secret, salt);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put SALT to shared preferences!");
        }
    }

    /**
     * Public, unlike the other accessors, and the position reads as 0 until a value has been
     * saved.
     */
    public final void setCardPosition(int cardPosition) {
        try {
            storage.putInt(cardPosition, KEY_CARD_POS);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put CARD POSITION to shared preferences!");
        }
    }

    protected final void setBottomSheetWebViewUrl(String bottomSheetWebViewUrl) {
        try {
            storage.putDefaultString(KEY_BOTTOM_SHEET_WEB_VIEW_URL, bottomSheetWebViewUrl);
        } catch (CryptoException e) {
            BCLog.e(TAG, "Failed to put BOTTOM SHEET WEB VIEW URL to shared preferences!");
        }
    }

    /**
     * Reads through the storage's dedicated notification-id accessor with the secret, the
     * counterpart of setNotificationId.
     */
    protected final long getNotificationId(byte[] secret) {
        return storage.getNotificationId(secret);
    }

    protected final String getActiveUserId() {
        return storage.getString(KEY_ACTIVE_USER_ID, null);
    }

    protected final String getPrivatraId() {
        return storage.getString(KEY_PRIVATRA_ID, null);
    }

    protected final byte[] getSalt(byte[] secret) {
        return storage.getSalt(secret);
    }

    protected final String getBottomSheetWebViewUrl() {
        return storage.getString(KEY_BOTTOM_SHEET_WEB_VIEW_URL, null);
    }

    protected final String getSdkHost(byte[] secret) {
        return storage.getSecureString(secret, KEY_SDK_HOST);
    }

    public final int getCardPosition() {
        // getInt takes the default first and the key second.
        return storage.getInt(0, KEY_CARD_POS);
    }

    protected final boolean isUseHeaderSignature(byte[] secret) {
        return storage.getUseHeaderSignature(secret);
    }

    protected final byte[] getFingerprint() {
        return storage.getDefaultBytes(KEY_FINGERPRINT);
    }

    protected final byte[] getFingerprintIv() {
        return storage.getDefaultBytes(KEY_FINGERPRINT_IV);
    }

    protected final String getNewCardUrl() {
        return storage.getString(KEY_NEW_CARD_URL, null);
    }

    protected final int getNumOfFailedUnlocks() {
        return storage.getInt(0, KEY_NUM_OF_FAILED_UNLOCKS);
    }

    /**
     * Reads -1 until storePin or changeSecret has saved a length.
     */
    protected final int getPinLength() {
        return storage.getInt(-1, KEY_PIN_LENGTH);
    }

    protected final String getPortalUrl() {
        return storage.getString(KEY_PORTAL_URL, null);
    }

    protected final boolean hasOnboardedCards() {
        // Onboarding, extended text provider and fingerprint flags default to false. The two
        // "show" flags below default to true.
        return storage.getBoolean(KEY_HAS_ONBOARDED_CARDS, false);
    }

    protected final boolean isExtendedCustomTextProviderEnabled() {
        return storage.getBoolean(EXTENDED_CUSTOM_TEXT_PROVIDER, false);
    }

    protected final boolean isFingerprintActive() {
        return storage.getBoolean(KEY_FINGERPRINT_ACTIVE, false);
    }

    protected final boolean isShowCardSettings() {
        return storage.getBoolean(KEY_SHOW_CARD_SETTINGS, true);
    }

    protected final boolean isShowDefaultCard() {
        return storage.getBoolean(KEY_SHOW_DEFAULT_CARD, true);
    }

    /**
     * Only locks the storage; it does not remove stored values.
     */
    protected final void resetStorage() {
        storage.lock();
    }

    /**
     * Delegates to clearAll and, unlike the setters, lets a CryptoException reach the caller.
     */
    protected final void clearStorage() throws CryptoException {
        storage.clearAll();
    }

    protected final String getCertUuid(byte[] secret) {
        return storage.getSecureString(secret, KEY_CERT_UUID);
    }

    protected final void clearLoyaltyNotification() {
        storage.remove(LOYALTY_NOTIFICATION);
    }

    protected final int getAcceptedLegalVersion() {
        // Reads -1 until setAcceptedLegalVersion has stored a version.
        return storage.getInt(-1, KEY_ACCEPTED_LEGAL_VERSION);
    }

    /**
     * Reads the JWT written by setJwtToken under the secret.
     */
    protected final String getJwtToken(byte[] secret) {
        return storage.getSecureString(secret, KEY_JWT_TOKEN);
    }
}
