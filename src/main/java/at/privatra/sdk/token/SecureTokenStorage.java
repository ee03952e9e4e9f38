package at.privatra.sdk.token;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Internal Storage Class used for storing small pieces of data in an encrypted way. An unlock
 * token is placed in the SharedPreferences, so that stored data can only be retrieved after the
 * user has unlocked the Instance.
 */
final class SecureTokenStorage {

    /**
     * The key used to store the encrypted encryption key in the SharedPreferences
     */
    final private static String KEY_ENCRYPTED_KEY = "KEY_ENCRYPTED_KEY";

    /**
     * This key holds the unlock token, which is used to verify that the given secret is correct.
     */
    final private static String KEY_UNLOCK_TOKEN = "KEY_UNLOCK_TOKEN";

    final private static String KEY_USE_HEADER_SIGNATURE = "KEY_USE_HEADER_SIGNATURE";

    final private static String KEY_SALT = "KEY_SALT";

    /**
     * The ID of the cached notification
     */
    private final static String KEY_NOTIFICATION_ID = "KEY_NOTIFICATION_ID";

    /**
     * The used SharedPreferences
     */
    private SharedPreferences prefs;

    /**
     * Derived encryption key, based on the secret
     */
    private SecretKeySpec encryptionKey;

    /**
     * Derived encryption key, based on the new secret. Initialized when a secret change is being
     * processed. After the re-encryption of the data has finished, this key is copied to the
     * encryptionKey field.
     */
    private SecretKeySpec newEncryptionKey;

    private SecretKeySpec defaultKey;

    /**
     * The used RSA KeyStore Manager instance
     */
    private KeyStoreManager keyPair;

    /**
     * IV shared by the values stored before each value carried its own (see newIv)
     */
    private byte[] iv = null;

    /**
     * Security mode used for all operations
     */
    private BCSecurityMode securityMode;

    private BCRandomMode randomMode;

    /**
     * Indicates, if the stored data is currently readable
     */
    private boolean unlocked;

    /**
     * The secret that unlocked the storage (changeSecret moves it to the new secret)
     */
    private byte[] unlockSecret;

    /**
     * Constructor. Initializes local fields.
     *
     * @param context  The context, whose getSharedPreferences method is used for initializing
     *                 the SharedPreferences.
     * @param keyPair  The RSA keypair for encrypting the encryption key
     * @param securityMode The security mode used for the encryption
     * @param randomMode The mode of the random generator
     */
    protected SecureTokenStorage(Context context, KeyStoreManager keyPair,
                                 BCSecurityMode securityMode, BCRandomMode randomMode)
            throws CryptoException {
        this.keyPair = keyPair;
        prefs = context.getSharedPreferences(
                "at.privatra.sdk.token.BCTokenSharedPreferences",
                Context.MODE_PRIVATE);
        this.securityMode = securityMode;
        this.randomMode = randomMode;
        try {
            initialize();
        } catch (Exception e) {
            throw new CryptoException("Failed to initialize Crypto.", e);
        }
    }

    protected final String getString(String key, String defaultValue) {
        try {
            return new String(readDefaultEncrypted(key), StandardCharsets.UTF_8);
        } catch (Exception e) {
            BCLog.e("BCTokenSharedPreferences",
                    "Failed to getString " + key + " from shared preferences!");
            return defaultValue;
        }
    }

    protected final String getSecureString(byte[] secret, String key) {
        try {
            return new String(readEncrypted(key, secret), StandardCharsets.UTF_8);
        } catch (Exception e) {
            BCLog.e("BCTokenSharedPreferences",
                    "Failed to getString " + key + " from shared preferences!");
            return null;
        }
    }

    protected final int getInt(int defaultValue, String key) {
        try {
            return ByteBuffer.wrap(readDefaultEncrypted(key)).getInt();
        } catch (Exception e) {
            BCLog.e("BCTokenSharedPreferences",
                    "Failed to getInt " + key + " from shared preferences!");
            return defaultValue;
        }
    }

    protected final boolean getBoolean(String key, boolean defaultValue) {
            try {
                return readDefaultEncrypted(key)[0] != 0;
            } catch (Exception e) {
                BCLog.e("BCTokenSharedPreferences",
                        "Failed to getBoolean " + key + " from shared preferences!");
                return defaultValue;
            }
    }

    protected final long getNotificationId(byte[] secret) {
        try {
            return ByteBuffer.wrap(readEncrypted(KEY_NOTIFICATION_ID, secret)).getLong();
        } catch (Exception e) {
            BCLog.e("BCTokenSharedPreferences",
                    "Failed to getLong " + KEY_NOTIFICATION_ID + " from shared preferences!");
            // If reading fails, 0 is returned.
            return 0;
        }
    }

    protected final void putString(byte[] secret, String key, String value)
            throws CryptoException {
        try {
            storeValue(secret, key, value.getBytes(StandardCharsets.UTF_8), false);
        } catch (Exception e) {
            throw new CryptoException("Failed to putString " + key + " to shared preferences!", e);
        }
    }

    protected final void putInt(int value, String key)
            throws CryptoException {
        try {
            writeDefaultEncrypted(key, new byte[]{
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value});
        } catch (Exception e) {
            throw new CryptoException("Failed to putInt " + key + " to shared preferences!", e);
        }
    }

    /**
     * Re-encrypts all stored values with a key derived from the new secret.
     *
     * @param oldSecret    The old secret
     * @param newSecret    The new secret to be used
     * @param excludedKeys Keys, which are not re-encrypted.
     */
    protected final void changeSecret(byte[] oldSecret, byte[] newSecret,
                                      String[] excludedKeys) throws CryptoException {

        // unlock to make sure, that a wrong secret is not passed.
        unlock(oldSecret);

        try {
            for (String key : prefs.getAll().keySet()) {
                if (key.compareTo(KEY_ENCRYPTED_KEY) != 0
                        && key.compareTo(KEY_UNLOCK_TOKEN) != 0
                        && key.compareTo(KEY_CRYPTO_IV) != 0) {
                    boolean containsKey = false;

                    for (String k : excludedKeys) {
                        if (k.compareTo(key) == 0) {
                            containsKey = true;
                            break;
                        }
                    }
                    if (!containsKey) {
                        byte[] value = readEncrypted(key, oldSecret);
                        storeValue(newSecret, key, value, true);
                    }
                }
            }
        } catch (Exception e) {
            throw new CryptoException("Failed to change secret for stored shared preferences.", e);
        }
        encryptionKey = newEncryptionKey;
        newEncryptionKey = null;
        unlockSecret = newSecret;

        putString(newSecret, KEY_UNLOCK_TOKEN, "EXAMPLEPAY_SDK_SHARED_PREFERENCES");
    }

    protected final void putDefaultString(String key, String value) throws CryptoException {
        try {
            writeDefaultEncrypted(key, value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new CryptoException("Failed to putString " + key + " to shared preferences!", e);
        }
    }

    protected final void putDefaultBoolean(String key, boolean value) throws CryptoException {
        try {
            writeDefaultEncrypted(key, value ? new byte[]{1} : new byte[]{0});
        } catch (Exception e) {
            throw new CryptoException("Failed to putBoolean " + key + " to shared preferences!", e);
        }
    }

    protected final boolean getUseHeaderSignature(byte[] secret) {
        try {
            return readEncrypted(KEY_USE_HEADER_SIGNATURE, secret)[0] != 0;
        } catch (Exception e) {
            BCLog.e("BCTokenSharedPreferences",
                    "Failed to getBoolean " + KEY_USE_HEADER_SIGNATURE + " from shared " +
                            "preferences!");
            return false;
        }
    }

    protected final void putUseHeaderSignature(byte[] secret, boolean useHeaderSignature)
            throws CryptoException {
        try {
            storeValue(secret, KEY_USE_HEADER_SIGNATURE, useHeaderSignature
                    ? new byte[]{1} 
                    : new byte[]{0}, false);
        } catch(Exception e) {
            throw new CryptoException("Failed to putBoolean " + KEY_USE_HEADER_SIGNATURE + " to shared preferences!", e);
        }
    }

    protected final void putSalt(byte[] secret, byte[] salt) throws CryptoException {
        try {
            storeValue(secret, KEY_SALT, salt, false);
        } catch(Exception e) {
            throw new CryptoException("Failed to putBytes " + KEY_SALT + " to shared preferences!", e);
        }
    }

    protected final byte[] getSalt(byte[] secret) {
        try {
            return readEncrypted(KEY_SALT, secret);
        } catch (Exception e) {
            BCLog.e("BCTokenSharedPreferences",
                    "Failed to getString " + KEY_SALT + " from shared preferences!");
            return null;
        }
    }

    protected final void putDefaultBytes(String key, byte[] value) throws CryptoException {
        try {
            writeDefaultEncrypted(key, value);
        } catch (Exception e) {
            throw new CryptoException("Failed to putBytes " + key + " to shared preferences!", e);
        }
    }

    protected final byte[] getDefaultBytes(String key) {
        try {
            return readDefaultEncrypted(key);
        } catch (Exception e) {
            BCLog.e("BCTokenSharedPreferences",
                    "Failed to getString " + key + " from shared preferences!");
            return null;
        }
    }

    protected final void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    protected final void clearAll() throws CryptoException {
        prefs.edit().clear().apply();
        try {
            initialize();
        } catch (Exception e) {
            throw new CryptoException("Failed to initialize Crypto.", e);
        }
    }

    protected final void putNotificationId(byte[] secret, long id) throws CryptoException {
        try {
            storeValue(secret, KEY_NOTIFICATION_ID, ByteBuffer.allocate(8).putLong(id).array(), false);
        } catch (Exception e) {
            throw new CryptoException("Failed to putLong " + KEY_NOTIFICATION_ID + " to shared " +
                    "preferences!", e);
        }
    }

    protected final void setSecret(byte[] secret)
            throws BCTokenException, CryptoException {
        if (prefs.contains(KEY_UNLOCK_TOKEN)) {
            throw new BCTokenSDKLockedException();
        }
        putString(secret, KEY_UNLOCK_TOKEN, "EXAMPLEPAY_SDK_SHARED_PREFERENCES");
    }

    /**
     * Unlocks the Shared Preferences by checking the stored unlock token with the given secret.
     * While unlocked, only the secret that unlocked them is accepted.
     *
     * @param secret The login secret
     */
    protected final void unlock(byte[] secret) throws CryptoException {
        if (unlocked) {
            if (MessageDigest.isEqual(secret, unlockSecret)) {
                return;
            }
            throw new CryptoException("Shared preferences are locked - wrong secret!");
        }
        String unlockToken = getSecureString(secret, KEY_UNLOCK_TOKEN);
        if ((unlockToken == null)
                || (unlockToken.compareTo(
                        "EXAMPLEPAY_SDK_SHARED_PREFERENCES"
                ) != 0)) {
            unlocked = false;
            encryptionKey = null; // derived from the wrong secret: the next unlock derives its own
            throw new CryptoException("Shared preferences are locked - wrong secret!");
        } else {
            unlocked = true;
            unlockSecret = secret;
        }
    }

    /**
     * Locks the Token Storage. For security reasons, it deletes all local variables, including
     * caches, which could still contain data in a readable way.
     */
    protected final void lock() {
        unlocked = false;
        unlockSecret = null;
        encryptionKey = null;
        newEncryptionKey = null;
        defaultKey = null;
    }
    
    /**
     * Generates a new shared IV and a new encryption key and re-encrypts all stored values with
     * the key, each value under a fresh IV of its own.
     */
    protected final void rotateKeys(byte[] secret, List<String> defaultKeys) throws IOException, NoSuchAlgorithmException,
      KeyStoreException, InvalidKeyException, InvalidAlgorithmParameterException,
      NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException,
      NoSuchProviderException, CryptoException {
        try {
      BCTokenSecurePRNG.prepare();
      BCTokenSecurePRNG.LinuxPRNGSecureRandom random = new BCTokenSecurePRNG.LinuxPRNGSecureRandom(randomMode);
      byte nonce[] = new byte[16];
      random.engineNextBytes(nonce);
      iv = nonce;
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(KEY_CRYPTO_IV, Base64.encodeToString(nonce, Base64.DEFAULT));
      editor.apply();
    } catch (Exception e) {
      throw new CryptoException("Crypto not initialized!");
    }
        BCSecurityMode newSecurityMode = BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING;
        BCTokenSecurePRNG.prepare();
        BCTokenSecurePRNG.LinuxPRNGSecureRandom random = new BCTokenSecurePRNG.LinuxPRNGSecureRandom(this.randomMode);
        byte[] rawKey = new byte[16];
        random.engineNextBytes(rawKey);
        Cipher cipher = Cipher.getInstance(newSecurityMode.getRSATransformation());
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublicKey());
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
        cipherOutputStream.write(rawKey);
        cipherOutputStream.close();
        byte[] encryptedKey = outputStream.toByteArray();
        String encryptedKeyString = Base64.encodeToString(encryptedKey, Base64.DEFAULT);
        byte[] wrappedKey=Base64.decode(encryptedKeyString, Base64.DEFAULT);
        
        
        SecretKeySpec defaultKey = CryptoHelper.unwrapAesKey(
      this.keyPair, wrappedKey, null, newSecurityMode);
        SecretKeySpec encryptionKey = CryptoHelper.unwrapAesKey(
      this.keyPair, wrappedKey, secret, newSecurityMode);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if ((key.compareTo(KEY_ENCRYPTED_KEY) == 0)
                || (key.compareTo(KEY_CRYPTO_IV) == 0)) {
        continue;
      }
            String encrypted;
            if (defaultKeys.contains(key)) {
                encrypted = CryptoHelper.encryptToBase64(
          defaultKey,readDefaultEncrypted(key), newSecurityMode, newIv());
            } else {
                encrypted = CryptoHelper.encryptToBase64(
          encryptionKey, readEncrypted(key, secret), newSecurityMode, newIv());
            }
            editor.putString(key, encrypted);
        }
        editor.putString(KEY_ENCRYPTED_KEY, encryptedKeyString);
        editor.apply();
        securityMode = newSecurityMode;
        this.defaultKey = defaultKey;
        this.encryptionKey = encryptionKey;
        newEncryptionKey = null;
    }

    /**
     * Key used to store the IV shared by the values stored before each value carried its own.
     */
    private final static String KEY_CRYPTO_IV = "KEY_CRYPTO_IV";



    /**
     * A fresh random IV for each value stored; CryptoHelper keeps it in front of the value.
     */
    private byte[] newIv() {
        BCTokenSecurePRNG.prepare();
        byte[] nonce = new byte[16];
        new BCTokenSecurePRNG.LinuxPRNGSecureRandom(randomMode).engineNextBytes(nonce);
        return nonce;
    }

    private byte[] getIv() {
        if (iv == null) {
            String ivString = prefs.getString(KEY_CRYPTO_IV, null);
            if (ivString == null) {
                return null;
            }
            iv = Base64.decode(ivString, Base64.DEFAULT);
        }
        return iv;
    }
    
    private void storeValue(byte[] secret, String key,byte[] value,boolean forcePasswordBased)
      throws NoSuchPaddingException, CryptoException, NoSuchAlgorithmException,
      KeyStoreException, InvalidKeyException, IOException, BadPaddingException,
      NoSuchProviderException, IllegalBlockSizeException,
      InvalidAlgorithmParameterException {
        if (!forcePasswordBased
            && (key.compareTo(KEY_UNLOCK_TOKEN) != 0)) {
      unlock(secret);
    }
        String encrypted;
        if (forcePasswordBased) {
      if (newEncryptionKey == null) {
        newEncryptionKey = deriveKey(secret);
      }
            encrypted = CryptoHelper.encryptToBase64(newEncryptionKey, value, securityMode, newIv());
    } else {
      if (encryptionKey == null) {
        encryptionKey = deriveKey(secret);
      }
            encrypted = CryptoHelper.encryptToBase64(encryptionKey, value, securityMode, newIv());
    }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, encrypted);
        editor.apply();
    }

    private byte[] readEncrypted(String key,byte[] secret) throws CryptoException,
      KeyStoreException, NoSuchPaddingException, NoSuchAlgorithmException,
      InvalidKeyException, IOException, BadPaddingException,
      NoSuchProviderException, IllegalBlockSizeException,
      InvalidAlgorithmParameterException {
        if (key.compareTo(KEY_UNLOCK_TOKEN) != 0) {
            unlock(secret);
        }
        String base64Encrypted = prefs.getString(key, null);
        if (encryptionKey == null) {
            encryptionKey = deriveKey(secret);
        }
        return CryptoHelper.decryptFromBase64(encryptionKey, base64Encrypted, securityMode, getIv());
    }

    private void writeDefaultEncrypted(String key, byte[] value)
      throws NoSuchPaddingException, CryptoException, NoSuchAlgorithmException,
      KeyStoreException, InvalidKeyException, IOException, BadPaddingException,
      NoSuchProviderException, IllegalBlockSizeException,
      InvalidAlgorithmParameterException {
        if (defaultKey == null) {
            defaultKey = deriveKey(null);
        }
        String encrypted = CryptoHelper.encryptToBase64(defaultKey, value, securityMode, newIv());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, encrypted);
        editor.apply();
    }

    private byte[] readDefaultEncrypted(String key) throws CryptoException,
      KeyStoreException, NoSuchPaddingException, NoSuchAlgorithmException,
      InvalidKeyException, IOException, BadPaddingException,
      NoSuchProviderException, IllegalBlockSizeException,
      InvalidAlgorithmParameterException {
        String base64Encrypted = prefs.getString(key, null);
        if (defaultKey == null) {
            defaultKey = deriveKey(null);
        }
        return CryptoHelper.decryptFromBase64(defaultKey, base64Encrypted, securityMode, getIv());
    }

    /**
     * Internal method for creating the encryption key from the stored encrypted key.
     *
     * @param secret    The secret, or null for the default key
     * @return The key
     */
    private SecretKeySpec deriveKey(byte[] secret)
      throws KeyStoreException, InvalidKeyException, NoSuchAlgorithmException,
      NoSuchPaddingException, IOException, CryptoException {
        String base64EncryptedKey = prefs.getString(KEY_ENCRYPTED_KEY, null);
        if (base64EncryptedKey == null) {
            throw new CryptoException("Crypto not initialized!");
        }
        byte[] encrypted = Base64.decode(base64EncryptedKey, Base64.DEFAULT);
        return CryptoHelper.unwrapAesKey(keyPair,encrypted,secret,securityMode);
    }

    /**
     * Initializes the encryption key and the IV. The key is the value stored in the
     * KEY_ENCRYPTED_KEY. If it is not set, it is generated randomly and saved. The
     * encryption key is saved in an encrypted way using the RSA keys from the
     * KeyStore.
     */
    private void initialize() throws KeyStoreException, InvalidKeyException,
      NoSuchAlgorithmException, NoSuchPaddingException, IOException, CryptoException {
        if (prefs.getString(KEY_ENCRYPTED_KEY, null) == null) {
      BCTokenSecurePRNG.prepare();
      BCTokenSecurePRNG.LinuxPRNGSecureRandom random = new BCTokenSecurePRNG.LinuxPRNGSecureRandom(this.randomMode);
      byte rawKey[] = new byte[16];
      random.engineNextBytes(rawKey);
          Cipher cipher = Cipher.getInstance(securityMode.getRSATransformation());
          cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublicKey());
          ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
          CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
          cipherOutputStream.write(rawKey);
          cipherOutputStream.close();
          byte[] encryptedKey = outputStream.toByteArray();
          String encryptedKeyString = Base64.encodeToString(encryptedKey, Base64.DEFAULT);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString(KEY_ENCRYPTED_KEY, encryptedKeyString);
          editor.apply();
      try {
        BCTokenSecurePRNG.prepare();
        BCTokenSecurePRNG.LinuxPRNGSecureRandom random1 = new BCTokenSecurePRNG.LinuxPRNGSecureRandom(randomMode);
        byte nonce[] = new byte[16];
        random1.engineNextBytes(nonce);
        iv = nonce;
        SharedPreferences.Editor editor1 = prefs.edit();
        editor1.putString(KEY_CRYPTO_IV, Base64.encodeToString(nonce, Base64.DEFAULT));
        editor1.apply();
      } catch (Exception e) {
        throw new CryptoException("Crypto not initialized!");
      }
    }
    }
}
