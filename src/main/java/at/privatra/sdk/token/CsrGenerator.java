/*
 * Builds a PEM-encoded PKCS#10 certificate signing request for the key pair held by a
 * KeyStoreManager. The subject comes from the certificate stored in the Android keystore under the
 * signed alias when that lookup works. Otherwise it is a generated common name. The request is
 * signed with the manager's private key, using SHA-256 with ECDSA for EC keys and with RSA
 * otherwise.
 */
package at.privatra.sdk.token;

import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.io.pem.PemObject;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

final class CsrGenerator {
    public static String createCsr(KeyStoreManager keyManager) throws KeyStoreException, OperatorCreationException, IOException {
        String charsToSign = UUID.randomUUID().toString();
        // A UUID string has 36 characters; adding 3 for "CN=" gives 39. That leaves 64 - 39 = 25
        // generated characters, so the whole subject string is 64 characters long.
        int usedNonRandomLength = charsToSign.length() + 3;
        SecureRandom randomSeed = new SecureRandom();
        Random random = new Random();
        char[] randomCharsToSign = new char[64 - usedNonRandomLength];

        for (int i = 0; i < randomCharsToSign.length; i++) {
            // reseed from the secure source every ten characters
            if (i % 10 == 0) {
                // With 25 characters, this reseeds at i = 0, 10 and 20.
                random.setSeed(randomSeed.nextLong());
            }

            randomCharsToSign[i] = ALPHABET[random.nextInt(ALPHABET.length)];
        }

        // The subject text is "CN=", then the 25 generated characters, then the UUID.
        String templateString = TextConcatenator.concat("CN=", new String(randomCharsToSign), charsToSign);
        X500Principal principal = new X500Principal(templateString);

        // Reuse the subject of an already signed certificate when one is stored.
        try {
            // Any failure here is wrapped and then swallowed by the outer catch, and the generated
            // principal stays in place. A missing certificate, which makes getSubjectDN throw, is
            // one such failure.
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                principal = (X500Principal) ((X509Certificate) keyStore.getCertificate("at.privatra.sdk.token.BC_TOKEN_X-SIGNED"))
                        .getSubjectDN();
            } catch (Exception e) {
                throw new KeyStoreException("Token SDK: Failed to get subject DN.", e);
            }
        } catch (Exception e) {
        }

        PublicKey publicKey = keyManager.getPublicKey();
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(principal, publicKey);
        String algorithm = keyManager.isEcKey() ? "SHA256withECDSA" : "SHA256withRSA";
        JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(algorithm);
        PKCS10CertificationRequest certificationRequest = builder.build(signerBuilder.build(keyManager.getPrivateKey()));
        PemObject pemObject = new PemObject("CERTIFICATE REQUEST", certificationRequest.getEncoded());
        StringWriter stringWriter = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter);
        pemWriter.writeObject(pemObject);
        // The PEM writer buffers its output, so closing it flushes the text into the StringWriter
        // before toString reads it.
        pemWriter.close();
        stringWriter.close();

        String csr = stringWriter.toString();
        // The full PEM request, including its header lines, is logged at debug level.
        BCLog.d("BCTokenHttpsCertificateUtil", "CSR base64: " + csr);
        return csr;
    }

    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456879@$%^&*()!{}[]".toCharArray();
}
