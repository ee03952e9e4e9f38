/*
 * Static helpers that AES-encrypt and AES-decrypt values as base 64 text, and unwrap an AES key
 * with the keystore's RSA private key. The security mode chooses the transformations and whether
 * an IV is used. In the CBC mode, encryptToBase64 writes the IV in front of the value.
 * decryptFromBase64 reads that IV back, or falls back to the IV passed in for values stored
 * without one. The same secret must be passed to unwrapAesKey when decrypting as when encrypting,
 * or a different AES key results.
 */
package at.privatra.sdk.token;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CryptoHelper {

    /**
     * Separates the IV from the value in the CBC mode: "base64(iv):base64(value)". Base 64 has no
     * ':', so a value stored without its IV (under a shared IV) is told apart.
     */
    private static final String IV_SEPARATOR = ":";

    /**
     * Encrypt plain text with the AES key and convert to base 64.
     *
     * @param key       AES key.
     * @param plainText Data to encrypt.
     * @param iv        A fresh IV for this value (CBC mode only), written in front of it.
     * @return Base 64 encoded, encrypted data.
     */
    protected static String encryptToBase64(SecretKeySpec key, byte[] plainText,
                                            BCSecurityMode securityMode, byte[] iv)
            throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException {
        // In modes other than CBC, the cipher is initialised without an IV and the iv argument is
        // ignored.
        Cipher encryptionCipher = Cipher.getInstance(securityMode.getAESTransformation());
        if (securityMode == BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING) {
            encryptionCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        } else {
            encryptionCipher.init(Cipher.ENCRYPT_MODE, key);
        }
        byte[] encryptionResult = encryptionCipher.doFinal(plainText);
        if (securityMode == BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING) {
            // NO_WRAP keeps line breaks out of both parts, so the first ':' is the only separator.
            return Base64.encodeToString(iv, Base64.NO_WRAP) + IV_SEPARATOR + Base64.encodeToString(encryptionResult, Base64.NO_WRAP);
        }
        // In modes other than CBC, only the bare ciphertext is returned, with no IV prefix.
        return Base64.encodeToString(encryptionResult, Base64.NO_WRAP);
    }

    /**
     * Unwrap AES key with the private key of the keypair saved in the {@link KeyStoreManager}.
     *
     * @param keyStoreManager  key store manager holding the private key, see {@link KeyStoreManager#getPrivateKey()}
     * @param encryptedKeyData Encrypted AES key.
     * @param secret           The secret, or null for the default key.
     * @return AES key.
     */
    protected static SecretKeySpec unwrapAesKey(KeyStoreManager keyStoreManager, byte[] encryptedKeyData,
                                                byte[] secret, BCSecurityMode securityMode)
            throws NoSuchPaddingException, NoSuchAlgorithmException, KeyStoreException,
            InvalidKeyException, IOException {
        Cipher unwrapperCipher = Cipher.getInstance(securityMode.getRSATransformation());
        // getPrivateKey wraps any keystore failure in KeyStoreException, which this method passes
        // on.
        unwrapperCipher.init(Cipher.DECRYPT_MODE, keyStoreManager.getPrivateKey());

        // decrypt the wrapped key byte by byte through a cipher stream
        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(encryptedKeyData), unwrapperCipher);
        // Bytes are collected until read returns -1 (end of stream), then copied into a primitive
        // array of exactly that length.
        ArrayList<Byte> values = new ArrayList<Byte>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }
        byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i).byteValue();
        }

        if (secret != null) {
            // derive the key as SHA-256 over the unwrapped bytes followed by the secret
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.reset();
            sha256.update(bytes);
            // digest(secret) appends the secret and finishes the hash, giving a 32-byte AES key.
            // Without a secret, the unwrapped bytes are used as they are, so the key length is
            // whatever was wrapped.
            bytes = sha256.digest(secret);
        }

        return new SecretKeySpec(bytes, "AES");
    }

    /**
     * Decrypt base 64 encoded data and convert it to plain text.
     *
     * @param key        AES key.
     * @param ciphertext data that is encrypted and base64 encoded.
     * @param iv         IV of a value that carries none (stored before each value got its own).
     * @return decrypted plain text.
     */
    protected static byte[] decryptFromBase64(SecretKeySpec key, String ciphertext,
                                              BCSecurityMode securityMode, byte[] iv)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, InvalidAlgorithmParameterException {
        // A ':' marks a value carrying its own IV, which is split off at the first ':'. For
        // "IVB64:CTB64", the left part is decoded as the IV and the right part as the ciphertext.
        // Without a ':', the iv argument is used.
        if (securityMode == BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING && ciphertext.contains(IV_SEPARATOR)) {
            iv = Base64.decode(ciphertext.substring(0, ciphertext.indexOf(IV_SEPARATOR)), Base64.NO_WRAP);
            ciphertext = ciphertext.substring(ciphertext.indexOf(IV_SEPARATOR) + 1);
        }
        // Base64.decode throws IllegalArgumentException for input that is not valid base 64.
        byte[] cipherBytes = Base64.decode(ciphertext, Base64.NO_WRAP);
        Cipher decryptionCipher = Cipher.getInstance(securityMode.getAESTransformation());
        if (securityMode == BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING) {
            decryptionCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        } else {
            decryptionCipher.init(Cipher.DECRYPT_MODE, key);
        }
        // With a wrong key or IV under a padding transformation, doFinal typically fails with
        // BadPaddingException.
        return decryptionCipher.doFinal(cipherBytes);
    }

}
