/*
 * Pairs the two AndroidKeyStore aliases that BCRestTemplate.createSecureFactory looks up to build
 * the TLS client identity. The certificate and the key sit under separate aliases and are fetched
 * independently.
 */
package at.privatra.sdk.core.network;

/**
 * Names the AndroidKeyStore entries for a TLS client certificate: the alias of the certificate and
 * the alias of the private key that belongs to it.
 */
public final class BCRestRequestCertificateSpec {
    private final String clientCertificateAlias;
    private final String clientCertificatePrivateKeyAlias;

    public BCRestRequestCertificateSpec(String clientCertificateAlias, String clientCertificatePrivateKeyAlias) {
        this.clientCertificateAlias = clientCertificateAlias;
        this.clientCertificatePrivateKeyAlias = clientCertificatePrivateKeyAlias;
    }

    public String getClientCertificateAlias() {
        return clientCertificateAlias;
    }

    public String getClientCertificatePrivateKeyAlias() {
        return clientCertificatePrivateKeyAlias;
    }
}
