/*
 * Pairs an RSA and an AES transformation in each constant and hands each out through its own
 * getter.
 */
package at.privatra.sdk.token;

/**
 * Cipher transformations of the encrypted preferences: an RSA key wraps the AES keys.
 */
public enum BCSecurityMode {
    /**
     * Both strings follow the algorithm/mode/padding form that javax.crypto.Cipher.getInstance
     * expects.
     */
    RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", "AES/CBC/PKCS7Padding"),
    RSA_ECB_PKCS1PADDING_AND_AES_EBC_PKCS7PADDING("RSA/ECB/PKCS1Padding", "AES/ECB/PKCS7Padding");

    private final String rsaTransformation;
    private final String aesTransformation;

    /**
     * RSA string first, AES second; the getters rely on this order.
     */
    BCSecurityMode(String rsaTransformation, String aesTransformation) {
        this.rsaTransformation = rsaTransformation;
        this.aesTransformation = aesTransformation;
    }

    public String getRSATransformation() {
        return rsaTransformation;
    }

    public String getAESTransformation() {
        return aesTransformation;
    }
}
