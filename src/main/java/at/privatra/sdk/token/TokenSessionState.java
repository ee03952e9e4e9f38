/*
 * Holds the token SDK's session in memory: a session key whose presence means unlocked, plus
 * caches of values kept in BCTokenCardStorage. Most getters return the cached field and read
 * storage only while the field still holds its unloaded marker, and most setters write both
 * storage and the cache. Key-bound values such as the access token, SDK host, device id, salt and
 * notification id need the unlocked state and pass the key to storage. setSessionKey and
 * changeSessionKey install a key, unlock the card cache and store or remove the fingerprint
 * secret, while clear locks everything again. Pending requests and notifications wait in per-id
 * maps until each is taken once.
 */
package at.privatra.sdk.token;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

final class TokenSessionState {
    private String bottomSheetWebViewUrl;
    private boolean useHeaderSignature;
    private String sdkHost;
    /**
     * Barcodes of completed tokens, kept only in memory; null means empty, and both reset and
     * setSessionKey set it back to null.
     */
    private ArrayList<String> completedTokens;
    /**
     * -1 marks unloaded, but its getter also reloads while the value is 0.
     */
    private int acceptedLegalVersion;
    private String deviceId;
    private String privatraId;
    private String accessToken;
    private boolean showCardSettings;
    private BCTokenFingerprintManager fingerprintManager;
    /**
     * Kept only in memory: no storage call reads or writes it, so reset returns it to
     * BCUnlockTypeUnknown.
     */
    private BCUnlockType lastUnlock;
    private BCLegal legal;
    private int numOfFailedUnlocks;
    private byte[] salt;
    /**
     * Both pending maps live only in memory and are keyed by id; reset replaces them with new
     * empty maps, which drops anything not yet taken.
     */
    private HashMap<Long, NotificationData> pendingNotificationData;
    private HashMap<Long, TokenRequest> pendingTokenRequests;
    private String portalUrl;
    private boolean showDefaultCard;
    private BCSdkState sdkState;
    private String newCardUrl;
    /**
     * A non-null key means unlocked; the key-bound getters and setters hand it to storage with
     * each read or write.
     */
    private byte[] sessionKey;
    private BCTokenCardStorage sharedStorage;
    private int pinLength;
    private BCUiSdkConfig uiConfig;
    /**
     * -1 until read from storage; after that it changes only through updateLastNotificationId,
     * which never lowers it, or through reset.
     */
    private long lastNotificationId;
    /**
     * Card cache over the same storage; it is unlocked with every accepted key and locked by
     * clear.
     */
    private CardCache vault;
    private String activeUserId;

    protected TokenSessionState(Context context, BCTokenCardStorage storage) throws BCTokenFingerprintException {
        // The card cache and the fingerprint manager share the given storage, and reset then
        // leaves the state locked with every cache unloaded.
        this.sharedStorage = storage;
        this.vault = new CardCache(storage);
        this.fingerprintManager = new BCTokenFingerprintManager(context, storage);
        reset();
    }

    /**
     * Nulls and negative numbers mean "not loaded yet" to the lazy getters. The flags start true
     * because their getters only consult storage while the cached value is true; useHeaderSignature
     * starts false, as its getter consults storage while false. Clearing the session key here also
     * locks the state.
     */
    private void reset() {
        this.sessionKey = null;
        this.sdkHost = null;
        this.deviceId = null;
        this.sdkState = null;
        this.salt = null;
        this.accessToken = null;
        this.lastNotificationId = -1;
        this.numOfFailedUnlocks = -1;
        this.pinLength = -1;
        this.privatraId = null;
        this.activeUserId = null;
        this.pendingTokenRequests = new HashMap<>();
        this.pendingNotificationData = new HashMap<>();
        this.portalUrl = null;
        this.newCardUrl = null;
        this.bottomSheetWebViewUrl = null;
        this.completedTokens = null;
        this.lastUnlock = BCUnlockType.BCUnlockTypeUnknown;
        this.showDefaultCard = true;
        this.showCardSettings = true;
        this.useHeaderSignature = false;
        this.uiConfig = null;
        this.legal = null;
        this.acceptedLegalVersion = -1;
    }

    /**
     * Duplicates are kept: adding the same barcode twice stores two entries, and
     * removeCompletedToken then removes only one of them.
     */
    protected final void addCompletedToken(String barcode) {
        if (this.completedTokens == null) {
            this.completedTokens = new ArrayList<>();
        }
        this.completedTokens.add(barcode);
    }

    /**
     * Guard called before key-bound reads and writes; a locked state throws
     * BCTokenSDKLockedException rather than passing a null key on.
     */
    protected final void checkUnlocked() throws BCTokenException {
        if (!isUnlocked()) {
            throw new BCTokenSDKLockedException();
        }
    }

    /**
     * Drops the in-memory key and caches, locks the vault and the storage. Fingerprint data
     * survives unless clearFingerprint is true.
     */
    protected final void clear(boolean clearFingerprint) {
        reset();
        this.vault.lock();
        this.sharedStorage.resetStorage();
        if (clearFingerprint) {
            this.fingerprintManager.reset();
        }
    }

    protected final boolean containsCompletedToken(String barcode) {
        if (this.completedTokens == null) {
            return false;
        }
        // Linear scan; a compareTo result of zero matches only identical strings.
        Iterator<String> it = this.completedTokens.iterator();
        while (it.hasNext()) {
            if (it.next().compareTo(barcode) == 0) {
                return true;
            }
        }
        return false;
    }

    protected final boolean changeSessionKey(byte[] secret, boolean useFingerprint, byte[] salt) throws BCTokenException {
        // Storage re-keys from the current key to the new secret, and the current key is null
        // while locked. If storage refuses, nothing here changes and false is returned.
        if (!this.sharedStorage.changeSecret(this.sessionKey, secret)) {
            return false;
        }
        // Unlike setSessionKey, a key change keeps the completed-token list.
        this.sessionKey = secret;
        this.vault.unlock(secret);
        if (useFingerprint) {
            this.fingerprintManager.storeSecret(secret);
        } else {
            this.fingerprintManager.removeSecret();
        }
        checkUnlocked();
        // The salt is rewritten under the new key and its cache replaced, so later hashNonce calls
        // combine the new salt with the new secret.
        this.sharedStorage.setSalt(this.sessionKey, salt);
        this.salt = salt;
        return true;
    }

    protected final byte[] generateNonce(BCRandomMode mode) throws BCTokenException, UnsupportedEncodingException, NoSuchAlgorithmException {
        checkUnlocked();
        // The secure PRNG setup is called before the random source is built from mode.
        BCTokenSecurePRNG.ensureInitialized();
        BCTokenSecurePRNG.LinuxPRNGSecureRandom linuxPRNGSecureRandom = new BCTokenSecurePRNG.LinuxPRNGSecureRandom(mode);
        // A fresh 16-byte salt is drawn on every call and replaces both the stored and the cached
        // salt before hashing.
        byte[] salt = new byte[16];
        linuxPRNGSecureRandom.engineNextBytes(salt);
        checkUnlocked();
        this.sharedStorage.setSalt(this.sessionKey, salt);
        this.salt = salt;
        return hashNonce();
    }

    protected final byte[] hashNonce() throws BCTokenException, UnsupportedEncodingException, NoSuchAlgorithmException {
        checkUnlocked();
        byte[] secret = this.sessionKey;
        checkUnlocked();
        // The salt is loaded from storage only when it is not cached; if storage has none either,
        // the result is null and nothing is hashed.
        if (this.salt == null) {
            this.salt = this.sharedStorage.getSalt(this.sessionKey);
        }
        byte[] salt = this.salt;
        if (salt == null) {
            return null;
        }
        // SHA-256 over the salt followed by the session key: a 16-byte salt and a key of any
        // length give a 32-byte digest.
        MessageDigest instance = MessageDigest.getInstance("SHA-256");
        instance.reset();
        instance.update(salt);
        return instance.digest(secret);
    }

    protected final NotificationData takePendingNotification(long id) {
        // One-shot: a found entry is removed, so a second take with the same id, or any unknown
        // id, returns null.
        NotificationData notificationData = this.pendingNotificationData.get(Long.valueOf(id));
        if (notificationData != null) {
            this.pendingNotificationData.remove(Long.valueOf(id));
        }
        return notificationData;
    }

    /**
     * Same one-shot take as takePendingNotification, but for token requests.
     */
    protected final TokenRequest takePendingRequest(long id) {
        TokenRequest tokenRequest = this.pendingTokenRequests.get(Long.valueOf(id));
        if (tokenRequest != null) {
            this.pendingTokenRequests.remove(Long.valueOf(id));
        }
        return tokenRequest;
    }

    protected final String getBottomSheetWebViewUrl() {
        // Null means unloaded here and in the other null-checked getters, so a null from storage
        // is not cached and the next call reads storage again.
        if (this.bottomSheetWebViewUrl == null) {
            this.bottomSheetWebViewUrl = this.sharedStorage.getBottomSheetWebViewUrl();
        }
        return this.bottomSheetWebViewUrl;
    }

    @Nullable
    protected final BCLegal getLegalInfo() {
        if (this.legal == null) {
            this.legal = this.sharedStorage.getLegal();
        }
        return this.legal;
    }

    protected final long getLastNotificationId() throws BCTokenException {
        checkUnlocked();
        // Before the first read this is -1, so the stored id is loaded once; a negative stored
        // value would be read again on each call.
        if (this.lastNotificationId < 0) {
            this.lastNotificationId = this.sharedStorage.getNotificationId(this.sessionKey);
        }
        return this.lastNotificationId;
    }

    protected final int getAcceptedLegalVersion() {
        // The test is <= 0, so 0 also counts as unloaded: after setAcceptedLegalVersion(0), each
        // call goes back to storage.
        if (this.acceptedLegalVersion <= 0) {
            this.acceptedLegalVersion = this.sharedStorage.getAcceptedLegalVersion();
        }
        return this.acceptedLegalVersion;
    }

    protected final String getNewCardUrl() {
        if (this.newCardUrl == null) {
            this.newCardUrl = this.sharedStorage.getNewCardUrl();
        }
        return this.newCardUrl;
    }

    protected final String getPortalUrl() {
        if (this.portalUrl == null) {
            this.portalUrl = this.sharedStorage.getPortalUrl();
        }
        return this.portalUrl;
    }

    /**
     * Only a true cached value triggers a storage read. Once false, it stays false in memory until
     * setShowCardSettings or reset.
     */
    protected final boolean isShowCardSettings() {
        if (this.showCardSettings) {
            this.showCardSettings = this.sharedStorage.isShowCardSettings();
        }
        return this.showCardSettings;
    }

    /**
     * Same rule as isShowCardSettings, reset by setShowDefaultCard.
     */
    protected final boolean isShowDefaultCard() {
        if (this.showDefaultCard) {
            this.showDefaultCard = this.sharedStorage.isShowDefaultCard();
        }
        return this.showDefaultCard;
    }

    protected final void putPendingRequest(long id, TokenRequest tokenRequest) {
        // put replaces any earlier entry with the same id, so only the latest request for an id
        // can be taken.
        this.pendingTokenRequests.put(Long.valueOf(id), tokenRequest);
    }

    protected final void putPendingNotification(long id, NotificationData notificationData) {
        // Same replace-on-duplicate rule as putPendingRequest.
        this.pendingNotificationData.put(Long.valueOf(id), notificationData);
    }

    /**
     * Removes only the first entry equal to barcode. If nothing matches, the list is left
     * unchanged.
     */
    protected final void removeCompletedToken(String barcode) {
        if (this.completedTokens == null) {
            return;
        }
        Iterator<String> it = this.completedTokens.iterator();
        String found = null;
        while (true) {
            if (it.hasNext()) {
                String candidate = it.next();
                if (candidate.compareTo(barcode) == 0) {
                    found = candidate;
                    break;
                }
            } else {
                break;
            }
        }
        if (found != null) {
            this.completedTokens.remove(found);
        }
    }

    protected final void setBottomSheetWebViewUrl(String bottomSheetWebViewUrl) {
        // Storage is written before the cache, the order that most setters here follow.
        this.sharedStorage.setBottomSheetWebViewUrl(bottomSheetWebViewUrl);
        this.bottomSheetWebViewUrl = bottomSheetWebViewUrl;
    }

    /**
     * The secret is accepted only if storage validates it and, while unlocked, only if it is the
     * session key; otherwise state is untouched.
     * Fingerprint storage follows useFingerprint, and the completed-token list starts over.
     */
    protected final boolean setSessionKey(byte[] secret, boolean useFingerprint) {
        // MessageDigest.isEqual compares the whole arrays without stopping at the first differing
        // byte. Example: when unlocked with key K and storage validates the secret, passing K
        // again succeeds and clears the completed tokens, while passing any other key returns
        // false.
        if (!this.sharedStorage.validateSecret(secret) || (isUnlocked() && !MessageDigest.isEqual(secret, this.sessionKey))) {
            return false;
        }
        this.sessionKey = secret;
        this.vault.unlock(secret);
        if (useFingerprint) {
            this.fingerprintManager.storeSecret(secret);
        } else {
            this.fingerprintManager.removeSecret();
        }
        this.completedTokens = null;
        return true;
    }

    protected final void setAccessToken(String accessToken) throws BCTokenException {
        // Key-bound setters like this one throw while locked and give storage the session key
        // along with the value.
        checkUnlocked();
        this.sharedStorage.setJwtToken(accessToken, this.sessionKey);
        this.accessToken = accessToken;
    }

    protected final void setSdkHost(String sdkHost) throws BCTokenException {
        checkUnlocked();
        this.sharedStorage.setSdkHost(sdkHost, this.sessionKey);
        this.sdkHost = sdkHost;
    }

    protected final void setDeviceId(String deviceId) throws BCTokenException {
        checkUnlocked();
        this.sharedStorage.setCertUuid(deviceId, this.sessionKey);
        this.deviceId = deviceId;
    }

    protected final void setPrivatraId(String privatraId) {
        // Not key-bound, so this setter, like the other unguarded ones, works while locked.
        this.sharedStorage.setPrivatraId(privatraId);
        this.privatraId = privatraId;
    }

    protected final void setShowCardSettings(boolean enabled) {
        this.sharedStorage.setShowCardSettings(enabled);
        this.showCardSettings = enabled;
    }

    protected final void setNumOfFailedUnlocks(int value) {
        // Not guarded by checkUnlocked, so the failed-unlock count can be updated while the state
        // is locked.
        this.sharedStorage.setNumOfFailedUnlocks(value);
        this.numOfFailedUnlocks = value;
    }

    protected final void setLegalInfo(BCLegal legal) {
        this.sharedStorage.setLegal(legal);
        this.legal = legal;
    }

    protected final void setShowDefaultCard(boolean enabled) {
        // Here the cache is set before storage, the reverse of most setters.
        this.showDefaultCard = enabled;
        this.sharedStorage.setShowDefaultCard(enabled);
    }

    protected final void setAcceptedLegalVersion(int value) {
        this.sharedStorage.setAcceptedLegalVersion(value);
        this.acceptedLegalVersion = value;
    }

    protected final void setActiveUserId(String activeUserId) {
        this.sharedStorage.setActiveUserId(activeUserId);
        this.activeUserId = activeUserId;
    }

    protected final void setNewCardUrl(String newCardUrl) {
        this.sharedStorage.setNewCardUrl(newCardUrl);
        this.newCardUrl = newCardUrl;
    }

    protected final void setPortalUrl(String portalUrl) {
        this.sharedStorage.setPortalUrl(portalUrl);
        this.portalUrl = portalUrl;
    }

    public final void setUnlockType(BCUnlockType unlockType) {
        this.lastUnlock = unlockType;
    }

    protected final void setUiConfig(BCUiSdkConfig uiSdkConfig) {
        this.sharedStorage.setUiSdkConfig(uiSdkConfig);
        this.uiConfig = uiSdkConfig;
    }

    protected final boolean isUnlocked() {
        return this.sessionKey != null;
    }

    protected final String getAccessToken() throws BCTokenException {
        checkUnlocked();
        if (this.accessToken == null) {
            this.accessToken = this.sharedStorage.getJwtToken(this.sessionKey);
        }
        return this.accessToken;
    }

    protected final int getNumOfFailedUnlocks() {
        // Like its setter, this getter needs no session key, so it works while locked.
        if (this.numOfFailedUnlocks < 0) {
            this.numOfFailedUnlocks = this.sharedStorage.getNumOfFailedUnlocks();
        }
        return this.numOfFailedUnlocks;
    }

    protected final String getSdkHost() throws BCTokenException {
        checkUnlocked();
        if (this.sdkHost == null) {
            this.sdkHost = this.sharedStorage.getSdkHost(this.sessionKey);
        }
        return this.sdkHost;
    }

    protected final String getDeviceId() throws BCTokenException {
        checkUnlocked();
        if (this.deviceId == null) {
            this.deviceId = this.sharedStorage.getCertUuid(this.sessionKey);
        }
        return this.deviceId;
    }

    public final BCUnlockType getUnlockType() {
        return this.lastUnlock;
    }

    protected final String getPrivatraId() {
        if (this.privatraId == null) {
            this.privatraId = this.sharedStorage.getPrivatraId();
        }
        return this.privatraId;
    }

    protected final BCTokenFingerprintManager getFingerprintManager() {
        return this.fingerprintManager;
    }

    protected final int getPinLength() {
        // Comes only from storage: this class has no setter for the PIN length and never needs the
        // session key for it.
        if (this.pinLength < 0) {
            this.pinLength = this.sharedStorage.getPinLength();
        }
        return this.pinLength;
    }

    protected final String getActiveUserId() {
        if (this.activeUserId == null) {
            this.activeUserId = this.sharedStorage.getActiveUserId();
        }
        return this.activeUserId;
    }

    /**
     * Reads the flag that setExtendedCustomTextProvider writes.
     */
    protected final boolean isExtendedCustomTextProviderEnabled() {
        return this.sharedStorage.isExtendedCustomTextProviderEnabled();
    }

    protected final void setUseHeaderSignature(boolean enabled) throws BCTokenException {
        checkUnlocked();
        // Cache first, then storage, as in setShowDefaultCard.
        this.useHeaderSignature = enabled;
        this.sharedStorage.setUseHeaderSignature(this.sessionKey, enabled);
    }

    protected final void setSdkState(BCSdkState state) {
        this.sharedStorage.setState(state);
        this.sdkState = state;
    }

    protected final void setLoyaltyNotification(JSONObject json) {
        // Passed straight to storage; nothing is cached, and this class has no getter for it.
        this.sharedStorage.setLoyaltyNotification(json);
    }

    protected final BCSdkState getSdkState() {
        if (this.sdkState == null) {
            this.sdkState = this.sharedStorage.getState();
        }
        return this.sdkState;
    }

    protected final void setExtendedCustomTextProvider(boolean enabled) {
        // Not cached, so isExtendedCustomTextProviderEnabled sees the new flag on its next storage
        // read.
        this.sharedStorage.setExtendedCustomTextProvider(enabled);
    }

    protected final BCUiSdkConfig getUiConfig() {
        if (this.uiConfig == null) {
            this.uiConfig = this.sharedStorage.getUiSdkConfig();
        }
        return this.uiConfig;
    }

    public final CardCache getCardCache() {
        return this.vault;
    }

    protected final String getOrCreateDeviceId() {
        // Unlike getDeviceId, which reads the key-bound cert UUID, this value is neither cached
        // nor guarded by checkUnlocked.
        return this.sharedStorage.getOrCreateDeviceId();
    }

    protected final boolean isUseHeaderSignature() throws BCTokenException {
        checkUnlocked();
        // A cached true is returned directly; while the value is false, each call reads storage
        // again, so a stored false is never cached.
        if (!this.useHeaderSignature) {
            this.useHeaderSignature = this.sharedStorage.isUseHeaderSignature(this.sessionKey);
        }
        return this.useHeaderSignature;
    }

    /**
     * The notification id only moves forward. With 100 stored, 90 or 100 is ignored, while 120 is
     * persisted and cached.
     */
    protected final void updateLastNotificationId(long notificationId) throws BCTokenException {
        checkUnlocked();
        if (notificationId > getLastNotificationId()) {
            this.sharedStorage.setNotificationId(this.sessionKey, notificationId);
            this.lastNotificationId = notificationId;
        }
    }
}
