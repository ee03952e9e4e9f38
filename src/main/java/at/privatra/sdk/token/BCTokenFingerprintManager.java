/*
 * Stores the PIN as AES-GCM ciphertext plus its IV in BCTokenCardStorage, under a key held in
 * AndroidKeyStore, and returns the plain bytes once the user passes a fingerprint or biometric
 * check. Both authenticate methods first call cancel and keep their session handle in a field. On
 * success they hand off to deliverSecret, which clears the handles, reads ciphertext and IV back
 * and decrypts them. storeSecret has to succeed before an authenticate call can deliver anything;
 * until then, or after removeSecret, deliverSecret reports code -2.
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps the PIN encrypted with an AES key in AndroidKeyStore and hands it back after a successful
 * fingerprint or biometric authentication. The key needs no user authentication (the PIN is stored
 * on a worker thread without a prompt); the prompt's result gates the decryption.
 */
final class BCTokenFingerprintManager {
    private static final String TAG = "BCTokenFingerprintManager";
    /**
     * One keystore entry is shared by encryption and decryption. If it is replaced, a PIN stored
     * under the old key fails its GCM check and deliverSecret reports -2.
     */
    private static final String KEY_ALIAS = "at.privatra.sdk.token.BC_TOKEN_FINGERPRINT";
    /**
     * Must match the GCM block mode and no-padding setting the key is generated with, or
     * Cipher.init rejects the key.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Error code when no PIN is stored or it cannot be decrypted.
     */
    private static final int ERROR_NO_SECRET = -2;

    /**
     * onFailed is one unrecognized attempt, and the session keeps running. onError ends the
     * session, and onAuthenticated receives the decrypted PIN.
     */
    interface FingerprintCallback {
        void onAuthenticated(byte[] pin);

        void onError(BCTokenFingerprintException exception);

        void onFailed(String message);
    }

    private final Context context;
    private final BCTokenCardStorage storage;
    /**
     * At most one session runs at a time. cancel clears whichever handle is set, and deliverSecret
     * drops both when a session succeeds.
     */
    private CancellationSignal cancellationSignal;
    private BiometricPrompt biometricPrompt;

    protected BCTokenFingerprintManager(Context context, BCTokenCardStorage storage) throws BCTokenFingerprintException {
        if (context == null || storage == null) {
            throw new BCTokenFingerprintException(ERROR_NO_SECRET, "No context or storage.");
        }
        // Using the application context when present keeps this long-lived manager from holding on
        // to an Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.storage = storage;
    }

    private static Key getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, here with a null parameter, before getKey can be called.
        keyStore.load(null);
        Key key = keyStore.getKey(KEY_ALIAS, null);
        if (key == null) {
            // Runs only on the first call or after the entry is gone; later calls return the
            // stored key.
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            key = generator.generateKey();
        }
        return key;
    }

    /**
     * Stores the PIN encrypted and activates fingerprint unlock. Failures are only logged.
     */
    void storeSecret(byte[] pin) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The key spec leaves randomized encryption required, so the cipher makes its own IV
            // here. That IV must be read back with getIV.
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) getOrCreateKey());
            // GCM appends a 16-byte tag, so a PIN of 4 bytes becomes 20 bytes of ciphertext.
            byte[] encrypted = cipher.doFinal(pin);
            storage.setFingerprint(encrypted);
            storage.setFingerprintIv(cipher.getIV());
            // Activation comes last, so an exception in the steps above skips it. Callers see the
            // outcome only through isActive.
            storage.activateFingerprint();
        } catch (Exception e) {
            BCLog.e(TAG, "Failed to store secret for fingerprint unlock.", e);
        }
    }

    void removeSecret() {
        // Clears the stored data only; the keystore key stays and is reused by the next
        // storeSecret. deactivate does exactly the same.
        storage.clearFingerprint();
    }

    void deactivate() {
        storage.clearFingerprint();
    }

    /**
     * Drops what is in memory only; the stored secret stays.
     */
    void reset() {
        cancel();
    }

    void cancel() {
        if (cancellationSignal != null) {
            // Nulling after cancelling keeps a later cancel from touching a finished session. With
            // nothing running, cancel does nothing.
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        if (biometricPrompt != null) {
            biometricPrompt.cancelAuthentication();
            biometricPrompt = null;
        }
    }

    boolean isAvailable() {
        // Checks weak-class biometrics on the device only. Whether a PIN is stored is for isActive
        // to answer.
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    boolean isActive() {
        // Needs both the active flag and stored ciphertext; either one alone counts as inactive.
        return storage.isFingerprintActive() && storage.getFingerprint() != null;
    }

    private void deliverSecret(FingerprintCallback callback) {
        // The session is over once this runs, so the handles are dropped before the stored data is
        // read.
        cancellationSignal = null;
        biometricPrompt = null;
        byte[] encrypted = storage.getFingerprint();
        byte[] iv = storage.getFingerprintIv();
        // isActive reads storage again. A missing IV also fails here, because GCM cannot decrypt
        // without the IV used to encrypt.
        if (!isActive() || iv == null) {
            callback.onError(new BCTokenFingerprintException(ERROR_NO_SECRET, "No secret stored for fingerprint unlock."));
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // 128 is the tag length in bits and must equal the length used when encrypting.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
            callback.onAuthenticated(cipher.doFinal(encrypted));
        } catch (Exception e) {
            BCLog.e(TAG, "Failed to read secret for fingerprint unlock.", e);
            callback.onError(new BCTokenFingerprintException(ERROR_NO_SECRET, "Failed to read secret for fingerprint unlock."));
        }
    }

    /**
     * Authenticates with the fingerprint sensor, without a dialog of its own.
     */
    @SuppressWarnings("deprecation")
    void authenticateWithFingerprint(final FingerprintCallback callback) {
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        // getSystemService gives null on devices without fingerprint support, which is reported as
        // hardware unavailable.
        if (fingerprintManager == null) {
            callback.onError(new BCTokenFingerprintException(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, "No fingerprint hardware."));
            return;
        }
        // Stops any running fingerprint or biometric session first, so the two never run together.
        cancel();
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onError(new BCTokenFingerprintException(errorCode, String.valueOf(errString)));
            }

            @Override
            public void onAuthenticationFailed() {
                // Fires for each unrecognized finger while the sensor keeps listening, so it may
                // come several times before success or error.
                callback.onFailed("Fingerprint not recognized.");
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                deliverSecret(callback);
            }
        }, null);
    }

    /**
     * Authenticates with the biometric prompt over the given activity; its cancel button reports
     * an error.
     */
    void authenticateWithBiometric(FragmentActivity activity, BCBiometricPromptInfo promptInfo, final FingerprintCallback callback) {
        cancel();
        // The main executor makes every callback run on the main thread, including deliverSecret's
        // decryption and the caller's callback.
        biometricPrompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // The platform's error code is passed through unchanged, so getCode holds
                // BiometricPrompt's own value, for example for the cancel button.
                callback.onError(new BCTokenFingerprintException(errorCode, String.valueOf(errString)));
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onFailed("Biometric not recognized.");
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                deliverSecret(callback);
            }
        });
        // build throws IllegalArgumentException when the title or the cancel button text is empty,
        // so promptInfo must supply both.
        biometricPrompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(promptInfo.getTitle())
                .setSubtitle(promptInfo.getSubtitle())
                .setDescription(promptInfo.getDescription())
                .setNegativeButtonText(promptInfo.getCancelButtonText())
                .build());
    }
}
