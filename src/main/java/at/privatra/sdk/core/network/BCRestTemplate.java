/*
 * Sends REST calls synchronously through HttpURLConnection: a caller creates a template, sets the
 * root URL, then calls requestSecureSync or requestSyncUseUrlParams, and both run execute. execute
 * joins the URL with a query or builds a JSON body, optionally installs a TLS socket factory,
 * sends headers and body, and wraps status, text body and headers in a BCRestResponse.
 * createSecureFactory builds that factory on every call from the platform CAs and the CA entries
 * of AndroidKeyStore, combined by AnyOfTrustManager. It adds a ClientCertificateKeyManager when a
 * spec is given. rootUrl is the only mutable state.
 */
package at.privatra.sdk.core.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Blocking HTTP(S) client. Each call goes to the root URL joined with the request path, and returns
 * the response for any status. Failures to reach the server are thrown as
 * BCRestHttpRequestException with code -1.
 */
public final class BCRestTemplate {
    public enum Environment {
        PRODUCTION,
        SANDBOX,
        STAGING
    }

    /**
     * Templates are created only here and start without a root URL. setRootUrl must come before
     * the first request, because execute calls endsWith on it and the resulting
     * NullPointerException is not wrapped.
     */
    public static final class Builder {
        private Builder() {
        }

        public static BCRestTemplate create(Environment environment) {
            return new BCRestTemplate(environment);
        }
    }

    private final Environment environment;
    private String rootUrl;

    private BCRestTemplate(Environment environment) {
        this.environment = environment;
    }

    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    /**
     * GET and DELETE send the parameters as query string; POST and PUT send them as the JSON body
     * new JSONObject(params).toString(), the exact text a Digest header is computed over. Over HTTPS
     * the server may also chain to a CA installed in AndroidKeyStore, and with a certificate spec the
     * call presents the client certificate from AndroidKeyStore.
     */
    public BCRestResponse requestSecureSync(BCRestRequest request) throws BCRestHttpRequestException {
        boolean hasBody = request.getMethod() == BCRestRequestMethod.POST || request.getMethod() == BCRestRequestMethod.PUT;
        // secure is always true here, but the custom factory is installed only for https URLs;
        // over http the certificate spec has no effect.
        return execute(request, hasBody, true, request.getCertificateSpec());
    }

    /**
     * Sends the parameters as query string for every method, with an empty body and no client
     * certificate.
     */
    public BCRestResponse requestSyncUseUrlParams(BCRestRequest request) throws BCRestHttpRequestException {
        // With secure=false the connection keeps its default socket factory, so only the platform
        // CAs are trusted. For example, a POST to a with params {x=1} goes to root/a?x=1.
        return execute(request, false, false, null);
    }

    /**
     * Both public calls end here: jsonBody chooses body or query encoding, and secure decides on
     * the custom socket factory. IOException and GeneralSecurityException from any step, URL
     * parsing and TLS setup included, become code -1; runtime exceptions pass through unwrapped.
     */
    private BCRestResponse execute(BCRestRequest request, boolean jsonBody, boolean secure, BCRestRequestCertificateSpec certificateSpec) throws BCRestHttpRequestException {
        HttpURLConnection connection = null;
        try {
            String query = jsonBody ? "" : buildQuery(request.getParams());
            // Null params on a POST or PUT leave body null, so no Content-Type is set and nothing
            // is written.
            String body = jsonBody && request.getParams() != null ? new JSONObject(request.getParams()).toString() : null;
            // Strips one trailing slash and adds a leading one, so exactly one slash joins root
            // and path: root r/api/ with path v1/x, or r/api with /v1/x, both give r/api/v1/x.
            String root = this.rootUrl.endsWith("/") ? this.rootUrl.substring(0, this.rootUrl.length() - 1) : this.rootUrl;
            String path = request.getPath().startsWith("/") ? request.getPath() : "/" + request.getPath();
            // openConnection does not connect yet, so the socket factory, method and headers can
            // still be set. The connection opens at getOutputStream or getResponseCode.
            connection = (HttpURLConnection) new URL(root + path + query).openConnection();
            if (secure && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(createSecureFactory(certificateSpec));
            }
            connection.setRequestMethod(request.getMethod().name());
            // This is set before the caller's headers, so a Content-Type among the request headers
            // overrides it, because setRequestProperty replaces an earlier value.
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json");
            }
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    if (header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Every received status, 404 or 500 included, becomes a response; only transport and
            // TLS failures reach the catch.
            int code = connection.getResponseCode();
            // getInputStream throws for codes of 400 and above, so the error stream is read
            // instead. It can be null when there is no body, which gives a null response body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new BCRestResponse(code, connection.getResponseMessage(), in == null ? null : read(in), connection.getHeaderFields());
        } catch (IOException | GeneralSecurityException e) {
            // toString keeps the message non-null, because callers switch on getMessage().
            throw new BCRestHttpRequestException(-1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * "?k=v&k2=v2" in map order, URL-encoded as UTF-8; a null value gives "k=" and a null or empty
     * map gives "".
     */
    private static String buildQuery(LinkedHashMap<String, Object> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // The first parameter gets ? and later ones get &. For example, {a=1, b=x y} gives
                // ?a=1&b=x+y, since URLEncoder writes a space as +.
                sb.append(sb.length() == 0 ? "?" : "&");
                sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=");
                if (param.getValue() != null) {
                    sb.append(URLEncoder.encode(param.getValue().toString(), "UTF-8"));
                }
            }
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding once, after all bytes are collected, keeps a multi-byte UTF-8 character
            // intact even when it spans two 4096-byte reads.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * TLS that trusts the platform's CAs and the CA certificates installed in AndroidKeyStore (the
     * token SDK installs its server CAs there). With a spec it presents the client certificate at the
     * spec's certificate alias with the private key at its key alias, both from AndroidKeyStore.
     */
    private static SSLSocketFactory createSecureFactory(BCRestRequestCertificateSpec spec) throws GeneralSecurityException, IOException {
        List<X509TrustManager> trustManagers = new ArrayList<>();
        // The platform manager always comes first, so the system CAs are tried first and the list
        // is never empty.
        trustManagers.add(trustManager(null));
        KeyManager[] keyManagers = null;
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (GeneralSecurityException e) {
            // Without a spec, an unavailable AndroidKeyStore only drops the extra CAs. With a spec
            // the error is rethrown, because the client key must come from that store.
            if (spec != null) {
                throw e;
            }
            keyStore = null;
        }
        if (keyStore != null) {
            // Only certificate entries are copied into an empty in-memory store, so the key
            // entries of AndroidKeyStore take no part in trust decisions.
            KeyStore installed = KeyStore.getInstance(KeyStore.getDefaultType());
            installed.load(null, null);
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isCertificateEntry(alias)) {
                    installed.setCertificateEntry(alias, keyStore.getCertificate(alias));
                }
            }
            if (installed.size() > 0) {
                trustManagers.add(trustManager(installed));
            }
        }
        if (spec != null) {
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(spec.getClientCertificatePrivateKeyAlias(), null);
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(spec.getClientCertificateAlias());
            keyManagers = new KeyManager[]{new ClientCertificateKeyManager(privateKey, certificate)};
        }
        // A new context on every call means CAs or client certificates added to AndroidKeyStore
        // are picked up by the next request.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, new TrustManager[]{new AnyOfTrustManager(trustManagers)}, null);
        return sslContext.getSocketFactory();
    }

    /** The X509 trust manager of the given CA certificates; null gives the platform's. */
    private static X509TrustManager trustManager(KeyStore cas) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(cas);
        // The first X509 manager is used. If there is none, GeneralSecurityException is raised,
        // which execute turns into code -1.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new GeneralSecurityException("No X509TrustManager");
    }

    /** Trusts a server chain that any of its trust managers trusts. */
    private static final class AnyOfTrustManager implements X509TrustManager {
        private final List<X509TrustManager> trustManagers;

        AnyOfTrustManager(List<X509TrustManager> trustManagers) {
            this.trustManagers = trustManagers;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            trustManagers.get(0).checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Keeps the latest refusal, so a chain that no manager trusts fails with the last
            // manager's reason. The list is never empty, so refused is set whenever it is thrown.
            CertificateException refused = null;
            for (X509TrustManager trustManager : trustManagers) {
                try {
                    trustManager.checkServerTrusted(chain, authType);
                    // The first acceptance ends the check. For example, a chain to an installed CA
                    // fails the platform manager and then passes the second one.
                    return;
                } catch (CertificateException e) {
                    refused = e;
                }
            }
            throw refused;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            List<X509Certificate> issuers = new ArrayList<>();
            for (X509TrustManager trustManager : trustManagers) {
                Collections.addAll(issuers, trustManager.getAcceptedIssuers());
            }
            return issuers.toArray(new X509Certificate[0]);
        }
    }

    /**
     * Offers one fixed client identity under the alias client, whatever key types or issuers the
     * server asks for, and offers no server identity.
     */
    private static final class ClientCertificateKeyManager extends X509ExtendedKeyManager {
        private static final String ALIAS = "client";
        private final PrivateKey privateKey;
        private final X509Certificate certificate;

        ClientCertificateKeyManager(PrivateKey privateKey, X509Certificate certificate) {
            this.privateKey = privateKey;
            this.certificate = certificate;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[]{ALIAS};
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return ALIAS;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return new X509Certificate[]{certificate};
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return privateKey;
        }
    }
}
