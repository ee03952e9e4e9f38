/*
 * Manages one key pair in the Android keystore under this instance's alias, and creates a
 * self-signed RSA or EC pair at construction when none exists. It also stores server and client
 * certificates under fixed aliases. Every method opens "AndroidKeyStore" afresh with load(null),
 * so no keystore handle is kept between calls. getPublicKey regenerates the pair when its
 * certificate is missing, reusing the key type recorded in ecKey. Failures reach callers as
 * KeyStoreException with messages starting "Token SDK:".
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

/**
 * Provides access to the Android keystore and therefore to the keypair of the given alias and other
 * certificates.
 */
final class KeyStoreManager {

    /**
     * Keystore alias of the pair, also used as the certificate CN and as the source of its serial
     * number.
     */
    private final String alias;
    /**
     * True only after this instance generated an EC pair. It stays false when an existing pair was
     * found, which is why isEcKey asks the certificate first.
     */
    private boolean ecKey;
    /**
     * Kept only to pass to initKeyPair when getPublicKey regenerates the pair.
     */
    private Context context;

    /**
     * Create a key store helper for the given `alias`.
     * If a key for the given `alias` was not generated until now, a key pair with the given `alias`
     * is generated.
     *
     * @param alias the alias to access the entries in the keystore. If a key does not exist for the
     *              given alias, a key pair with the given alias is generated.
     * @throws KeyStoreException
     */
    protected KeyStoreManager(Context context, String alias, boolean enableEc) throws KeyStoreException {
        this.context = context;
        this.alias = alias;
        // With renew false, an existing pair is kept whatever its type, so enableEc matters only
        // when no key exists yet.
        initKeyPair(this.context, this.alias, false, enableEc);
    }

    /**
     * Initialize the key store with the given private key alias. If no key pair exists for the
     * alias, or a renewal is requested, a new self signed key pair is generated.
     *
     * @param privateKeyAlias alias of the key pair.
     * @param renew           delete and regenerate the key pair even if it exists.
     * @param enableEc        generate an EC key pair instead of an RSA key pair.
     * @throws KeyStoreException if the key store could not be initialized or the key pair could
     *                           not be generated.
     */
    private void initKeyPair(Context context, String privateKeyAlias, boolean renew, boolean enableEc)
            throws KeyStoreException {
        try {
            // hasKey also returns false when the keystore cannot be opened, which leads into
            // regeneration here.
            if (renew || !KeyStoreManager.hasKey(privateKeyAlias)) {
                final KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
                androidKeyStore.load(null);
                // Any existing entry is removed first, so a renewal replaces rather than adds a
                // key.
                androidKeyStore.deleteEntry(privateKeyAlias);

                // generateKeyPair creates the pair under this.alias; both callers pass this.alias
                // as privateKeyAlias, so the check below looks at the same entry.
                generateKeyPair(context, enableEc);
                // check if key pair is available now
                if (!KeyStoreManager.hasKey(privateKeyAlias)) {
                    // This is caught by the catch below and wrapped again, so callers see "Failed
                    // to initialize key store" with this exception as the cause.
                    throw new KeyStoreException("Token SDK: Failed to generate new key pair.");
                }
                // Recorded only when a pair was generated here.
                this.ecKey = enableEc;
                BCLog.d("BCTokenSecureKeyStore", "Token SDK: Generated new key pair.");
            }
        } catch (Exception e) {
            throw new KeyStoreException("Token SDK: Failed to initialize key store.", e);
        }
    }

    /**
     * Generate a key pair for the alias of this instance. the certificate is set to the following
     * data:
     *
     *  - serial: abs(alias.hashCode)
     *  - cn: <alias>
     *  - validity: thirty years
     *
     * @throws NoSuchProviderException           see {@link #initKeyPair(Context, String, boolean, boolean)}
     * @throws NoSuchAlgorithmException          see {@link #initKeyPair(Context, String, boolean, boolean)}
     * @throws InvalidAlgorithmParameterException see {@link #initKeyPair(Context, String, boolean, boolean)}
     * @throws InvalidKeyException               see {@link #initKeyPair(Context, String, boolean, boolean)}
     * @throws SignatureException                see {@link #initKeyPair(Context, String, boolean, boolean)}
     */
    private void generateKeyPair(Context context, boolean enableEc)
            throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            InvalidKeyException, SignatureException {
        // The RSA generator is the default and is replaced on the EC branch.
        KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // The certificate is valid from now until thirty years from now.
        end.add(Calendar.YEAR, 30);
        // The serial is derived from the alias hash, so the same alias always gives the same
        // serial; a hash of -5 gives serial 5.
        BigInteger serialNumber = BigInteger.valueOf(Math.abs(this.alias.hashCode()));
        // The subject is "CN=" followed by the alias as given.
        X500Principal principal = new X500Principal(StringUtils.newStringBuilder("CN=").append(this.alias).toString());

        KeyGenParameterSpec.Builder keyPairGeneratorSpec;
        if (enableEc) {
            keyGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            // An EC pair is generated on the secp256r1 curve, and its purposes allow only signing
            // and verifying.
            keyPairGeneratorSpec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY);
            keyPairGeneratorSpec
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_NONE,KeyProperties.DIGEST_SHA256,KeyProperties.DIGEST_SHA512)
                    .setKeySize(256);
        } else {
            // An RSA pair may encrypt, decrypt, sign and verify. It is 2048-bit with public
            // exponent 65537 (F4), ECB block mode, PKCS#1 or OAEP encryption padding and PKCS#1
            // signatures.
            keyPairGeneratorSpec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY);
            keyPairGeneratorSpec
                    .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1, KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512, KeyProperties.DIGEST_NONE)
                    .setKeySize(2048);
        }
        // Certificate subject, serial and validity are set the same way for both key types.
        keyPairGeneratorSpec
                .setCertificateSubject(principal)
                .setCertificateSerialNumber(serialNumber)
                .setCertificateNotBefore(start.getTime())
                .setCertificateNotAfter(end.getTime());

        keyGenerator.initialize(keyPairGeneratorSpec.build());
        // The returned KeyPair is not kept; the keys are read back from the keystore by alias when
        // needed.
        keyGenerator.generateKeyPair();
    }

    /**
     * Add the given server certificates.
     * No certificates are saved if an exception occurs while reading them.
     *
     * @param serverCertificate    certificate of the token server as InputStream.
     * @param serverCertificateOld certificate of the last used server (key change) as InputStream
     *                             (optional).
     * @throws KeyStoreException if the certificates could not be set
     */
    protected static void setServerCertificates(InputStream serverCertificate,
                                                InputStream serverCertificateOld)
            throws KeyStoreException {
        try {
            Certificate ca;
            Certificate caOld = null;
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            try {
                // The streams are closed in the finally block even when parsing fails, so callers
                // must not reuse them afterwards.
                ca = certificateFactory.generateCertificate(serverCertificate);
                // An "X.509" factory yields X509Certificate, so the cast is used only to log the
                // subject.
                BCLog.d("BCTokenSecureKeyStore", "Token SDK: at.privatra.sdk.token.BC_TOKEN_CA=" + ((X509Certificate) ca).getSubjectDN());

                if (serverCertificateOld != null) {
                    caOld = certificateFactory.generateCertificate(serverCertificateOld);
                    BCLog.d("BCTokenSecureKeyStore", "Token SDK: at.privatra.sdk.token.BC_TOKEN_CA-Old=" + ((X509Certificate) caOld).getSubjectDN());
                }
            } finally {
                // Close all Streams.
                serverCertificate.close();
                if (serverCertificateOld != null) {
                    serverCertificateOld.close();
                }
            }
            final KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
            androidKeyStore.load(null);

            // The fixed alias is overwritten on each call. An earlier "-Old" entry is replaced
            // only when a new old certificate is given; otherwise it stays.
            androidKeyStore.setCertificateEntry("at.privatra.sdk.token.BC_TOKEN_CA", ca);
            if (caOld != null) {
                androidKeyStore.setCertificateEntry(StringUtils.newStringBuilder("at.privatra.sdk.token.BC_TOKEN_CA").append("-Old").toString(), caOld);
            }

            BCLog.d("BCTokenSecureKeyStore", "Token SDK: Refreshed server certificates.");
        } catch (Exception e) {
            throw new KeyStoreException("Token SDK: Failed to set server certificate.", e);
        }
    }

    /**
     * Check if a key is available for the given alias.
     *
     * @param alias for which possible keys should be checked.
     * @return true key available, else false.
     */
    protected static boolean hasKey(String alias) {
        try {
            final KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
            androidKeyStore.load(null);
            // Any exception yields false, so a missing key and an unavailable keystore look the
            // same to callers.
            return androidKeyStore.containsAlias(alias);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Set the signed, pem-encoded client certificate.
     *
     * @param clientCertificate the pem-encoded x.509 client certificate
     * @throws KeyStoreException when certificate cannot be set
     */
    protected static void setClientCertificate(String clientCertificate)
            throws KeyStoreException {
        try {
            // The PEM text is read as UTF-8 bytes; the X.509 factory accepts PEM-encoded input.
            InputStream inputStream = new ByteArrayInputStream(clientCertificate.getBytes(StandardCharsets.UTF_8));
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(inputStream);
            final KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
            androidKeyStore.load(null);
            // Replaces any earlier client certificate stored under this alias.
            androidKeyStore.setCertificateEntry("at.privatra.sdk.token.BC_TOKEN_X-SIGNED", certificate);
            BCLog.d("BCTokenSecureKeyStore", "Token SDK: Set new client certificate.");
        } catch (Exception e) {
            throw new KeyStoreException("Token SDK: Failed to set client certificate.", e);
        }
    }

    /**
     * get the private key for this instance.
     *
     * @return the stored key
     * @throws KeyStoreException may be thrown if the private key could not be returned
     */
    protected final PrivateKey getPrivateKey()
            throws KeyStoreException {
        try {
            final KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
            androidKeyStore.load(null);
            // Android keystore entries take no password. KeyStore.getKey returns null for an
            // unknown alias, so the result can be null without an exception.
            return (PrivateKey) androidKeyStore.getKey(this.alias, null);
        } catch (Exception e) {
            throw new KeyStoreException("Token SDK: Failed to get private key.", e);
        }
    }

    /**
     * get the public key for this instance. If no certificate exists, the key pair is regenerated.
     *
     * @return the stored key
     * @throws KeyStoreException may be thrown if the public key does not exist or could not be
     *                           returned.
     */
    protected final PublicKey getPublicKey()
            throws KeyStoreException {
        try {
            final KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
            androidKeyStore.load(null);
            final Certificate certificate = androidKeyStore.getCertificate(this.alias);
            // A missing certificate triggers a full regeneration with renew true. That replaces
            // the private key too, so data wrapped for the old public key can no longer be
            // unwrapped.
            if (certificate == null) {
                initKeyPair(context, this.alias, true, this.ecKey);
                return androidKeyStore.getCertificate(this.alias).getPublicKey();
            }
            return certificate.getPublicKey();
        } catch (Exception e) {
            throw new KeyStoreException("Token SDK: Failed to get public key.", e);
        }
    }

    protected final boolean isEcKey() {
        try {
            final KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
            androidKeyStore.load(null);
            final X509Certificate certificate = (X509Certificate)androidKeyStore.getCertificate(this.alias);
            // The type is judged from the signature algorithm name: "SHA256withECDSA" contains
            // "EC", while "SHA256withRSA" does not.
            return certificate.getSigAlgName().contains("EC");
        } catch (Exception e) {
            // A missing certificate or a keystore failure falls back to the ecKey flag.
            return this.ecKey;
        }
    }
}
