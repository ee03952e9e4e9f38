/*
 * Builds, signs and sends the token service's HTTPS calls, then turns each reply into a response
 * object. Each endpoint method follows the same steps. It points the shared rest template at a
 * root URL, builds headers through buildHeaders, wraps path, verb, headers and parameters in a
 * BCRestRequest, and sends it synchronously. It then passes the reply through checkResponse before
 * parsing the body. Headers carry either a bearer token or an hs2019 signature made with a key
 * from the Android key store. The setters change the SDK host, language and certificate spec read
 * by later calls, so they should run before the calls that need them.
 */
package at.privatra.sdk.token;

import static at.privatra.sdk.core.network.BCRestRequestMethod.DELETE;
import static at.privatra.sdk.core.network.BCRestRequestMethod.GET;
import static at.privatra.sdk.core.network.BCRestRequestMethod.POST;
import static at.privatra.sdk.core.network.BCRestRequestMethod.PUT;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestCertificateSpec;
import at.privatra.sdk.core.network.BCRestResponse;
import at.privatra.sdk.core.network.BCRestTemplate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BCTokenHttpsClient {
    /**
     * Used only by the staging branches of getBaseUrl and getHost, and only when it is non-empty.
     */
    private final String customEndpoint;
    private final BCDomain domain;
    private final BCTokenManager.Environment environment;
    private final BCRestTemplate restTemplate;
    /**
     * Supplies the device id for the signature keyId and X-Device-ID, and the flag that picks
     * signed or bearer headers.
     */
    private final TokenSessionState tokenStore;
    /**
     * Built lazily by buildHeaders and cached. It is rebuilt whenever it is null or 10 characters
     * or shorter.
     */
    private String userAgent;
    /**
     * Sent as X-Sdk-Host on every request and stays null until setSdkHost is called.
     * fetchOnboardedCardsCount overrides it per call.
     */
    private String sdkHost = null;
    /**
     * Sent by name as X-Language and defaults to DE until setLanguage is called.
     */
    private BCLanguage language = BCLanguage.DE;
    /**
     * Stays null until setCertificateAlias is called. It is passed to most requests, and
     * buildHeaders reads the signing key alias from it.
     */
    private BCRestRequestCertificateSpec certificateSpec = null;
    private final Context context;

    /**
     * The rest template environment is looked up by the constant's name, so each
     * BCTokenManager.Environment value needs a same-named BCRestTemplate.Environment value, or
     * valueOf throws IllegalArgumentException. The root URL starts at the base URL and is reset by
     * every endpoint call.
     */
    protected BCTokenHttpsClient(Context context, BCTokenManager.Environment environment, String customEndpoint, BCDomain domain, TokenSessionState tokenStore) {
        this.restTemplate = BCRestTemplate.Builder.create(BCRestTemplate.Environment.valueOf(environment.name()));
        this.context = context;
        this.environment = environment;
        this.customEndpoint = customEndpoint;
        this.domain = domain;
        this.tokenStore = tokenStore;
        applyRootUrl(getBaseUrl());
    }

    /**
     * Starts from the environment's CA host, which registerClient and fetchCertificate use. In
     * staging with a non-empty custom endpoint, the staging base endpoint text is swapped for the
     * custom one and the method returns at once, so the domain rule is skipped. Otherwise only
     * BCDomain.BCN changes the host: the environment's base endpoint is replaced by the domain's,
     * and a null or any other domain keeps the host unchanged.
     */
    private String getBaseUrl() {
        String baseUrl = this.environment.getHostCA(this.context);
        if (this.environment == BCTokenManager.Environment.STAGING) {
            if (this.customEndpoint != null && this.customEndpoint.length() > 0) {
                return baseUrl.replace(this.context.getString(R.string.privatra_sdk_token_base_endpoint_staging), this.customEndpoint);
            }
        }
        return (this.domain == null || this.domain != BCDomain.BCN) ? baseUrl : baseUrl.replace(this.environment.getBaseEndpoint(this.context), this.domain.getBaseEndpoint(this.context, this.environment));
    }

    /**
     * Turns the map into a query string in insertion order, encoding keys and values with
     * URLEncoder. For example, {card_id="a b", callback_url=null} gives
     * "?card_id=a+b&callback_url=", because a null value leaves nothing after "=". An empty map
     * gives "", so callers can always append the result.
     */
    private static String buildQuery(LinkedHashMap<String, Object> queryParams) {
        StringBuilder sb = new StringBuilder();
        try {
            boolean isFirst = true;
            for (Map.Entry<String, Object> param : queryParams.entrySet()) {
                if (isFirst) {
                    sb.append("?");
                    isFirst = false;
                } else {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                sb.append("=");
                if (param.getValue() == null) {
                    sb.append("");
                } else {
                    sb.append(URLEncoder.encode(param.getValue().toString(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
        }
        return sb.toString();
    }

    /**
     * Host for API calls. For signed requests, every "-api" in the host is removed, because
     * String.replace replaces all matches. The staging and BCN substitutions then apply as in
     * getBaseUrl.
     */
    private String getHost(boolean signed) {
        // Uses the environment's API host rather than the CA host used by getBaseUrl.
        String host = this.environment.getHost(this.context);
        if (signed) {
            host = host.replace("-api", "");
        }
        if (this.environment == BCTokenManager.Environment.STAGING) {
            if (this.customEndpoint != null && this.customEndpoint.length() > 0) {
                return host.replace(this.context.getString(R.string.privatra_sdk_token_base_endpoint_staging), this.customEndpoint);
            }
        }
        return (this.domain == null || this.domain != BCDomain.BCN) ? host : host.replace(this.environment.getBaseEndpoint(this.context), this.domain.getBaseEndpoint(this.context, this.environment));
    }

    /**
     * Builds the header map for one request, kept in insertion order. accessToken is read only
     * when isSigned is false. method and apiPath only feed the signed string, so apiPath must hold
     * exactly the path the server sees after /v1/, with the query from buildQuery appended for GET
     * calls that send parameters. parameters must be the same map sent as the body, because the
     * digest is taken over it.
     */
    private LinkedHashMap<String, String> buildHeaders(boolean isSigned, String accessToken, String method, String apiPath, LinkedHashMap<String, Object> parameters) {
        String keyId;
        // Stays empty only if hashing throws. A null parameter map still yields the digest of the
        // empty string, so both GET and POST requests normally carry a digest.
        String digestValue = "";
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        if (isSigned) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.reset();
                if (parameters != null) {
                    // The digest covers the JSON text of parameters as JSONObject writes it, so
                    // any change to the parameter map changes the signed value. NO_WRAP keeps
                    // line breaks out of the header.
                    digestValue = "sha-256=" + Base64.encodeToString(digest.digest(new JSONObject(parameters).toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
                } else {
                    digestValue = "sha-256=" + Base64.encodeToString(digest.digest("".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
                }
            } catch (Exception e) {
                BCLog.e("BCTokenHttpsClient", "Error while applying hash transformation.");
            }
            // Seconds since the epoch. The same value goes into the signed string and into the
            // created= field, so the server can rebuild the exact text that was signed.
            long created = System.currentTimeMillis() / 1000;
            StringBuilder signatureStringBuilder = new StringBuilder();
            signatureStringBuilder.append("Signature keyId=");
            try {
                // If the store throws, keyId becomes empty and the header reads "Signature keyId=,
                // signature=...".
                keyId = this.tokenStore.getDeviceId();
            } catch (BCTokenException e) {
                keyId = "";
            }
            signatureStringBuilder.append(keyId);
            signatureStringBuilder.append(", signature=\"");
            // Example for a signed GET of "wallet" with created 1000: "(request-target): get
            // /v1/wallet\n(created): 1000\nhost: <host>\ndigest: sha-256=<base64>". The host comes
            // from getHost(true), which has "-api" removed.
            String signedString = "(request-target): " + method.toLowerCase() + " /v1/" + apiPath + "\n(created): " + created + "\nhost: " + getHost(isSigned) + "\ndigest: " + digestValue;
            // Without a digest the digest line is dropped, and the headers list below drops
            // "digest" to match.
            if (digestValue.isEmpty()) {
                signedString = StringUtils.newStringBuilder("(request-target): ").append(method.toLowerCase()).append(" /v1/").append(apiPath).append("\n(created): ").append(created).append("\nhost: ").append(getHost(isSigned)).toString();
            }
            String signature = "";
            try {
                // The AndroidKeyStore must be loaded, with a null parameter, before keys can be
                // read from it.
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // Any failure here is logged and leaves the signature empty, and the request is
                // still sent. That includes an unset certificate spec or a missing key.
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(this.certificateSpec.getClientCertificatePrivateKeyAlias(), null);
                // EC keys sign with SHA512withECDSA. Every other key algorithm is treated as RSA
                // and signs with SHA512withRSA/PSS.
                Signature sign = Signature.getInstance(privateKey.getAlgorithm().equals("EC") ? "SHA512withECDSA" : "SHA512withRSA/PSS");
                sign.initSign(privateKey);
                sign.update(signedString.getBytes(StandardCharsets.UTF_8));
                signature = Base64.encodeToString(sign.sign(), Base64.NO_WRAP);
            } catch (Exception e) {
                BCLog.e("BCTokenHttpsClient", "Failed to create signature.", e);
            }
            signatureStringBuilder.append(signature);
            signatureStringBuilder.append("\", algorithm=\"hs2019\", created=");
            signatureStringBuilder.append(created);
            // This list must name the signed-string lines in the same order they were written.
            // Otherwise the server cannot rebuild the signed text.
            if (digestValue.isEmpty()) {
                signatureStringBuilder.append(", headers=\"(request-target) (created) host\"");
            } else {
                signatureStringBuilder.append(", headers=\"(request-target) (created) host digest\"");
            }
            headers.put("Authorization", signatureStringBuilder.toString());
            // The Digest header carries the same value that was signed, so the server can check
            // the body against it.
            if (!digestValue.isEmpty()) {
                headers.put("Digest", digestValue);
            }
        } else {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        // The locale text has underscores turned into hyphens, so "de_AT" becomes "de-AT".
        headers.put("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
        headers.put("X-Sdk-Host", this.sdkHost);
        // Unlike the keyId above, this creates a device id if none exists yet.
        headers.put("X-Device-ID", this.tokenStore.getOrCreateDeviceId());
        // The user agent has the form "<app> <versionName>#<versionCode> | <sdk tag> | Android
        // <SDK_INT>#build<Build.ID>, <device>".
        if (this.userAgent == null || this.userAgent.length() <= 10) {
            StringBuilder userAgentBuilder = new StringBuilder();
            ApplicationInfo applicationInfo = this.context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // A label resource id of 0 means the app label is stored as plain text in
            // nonLocalizedLabel.
            String applicationName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : this.context.getString(stringId);
            String versionName = null;
            PackageManager packageManager = this.context.getPackageManager();
            int versionCode = 0;
            try {
                versionName = packageManager.getPackageInfo(this.context.getPackageName(), 0).versionName;
                versionCode = packageManager.getPackageInfo(this.context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                BCLog.e("BCTokenHttpsClient", "Failed to get app version name and/or code.");
            }
            userAgentBuilder.append(applicationName + " " + versionName + "#" + versionCode);
            userAgentBuilder.append(" | ");
            userAgentBuilder.append("BCSDK 6.5.19#60519");
            userAgentBuilder.append(" | ");
            userAgentBuilder.append(StringUtils.newStringBuilder("Android ").append(Build.VERSION.SDK_INT).append("#build").append(Build.ID).toString());
            userAgentBuilder.append(", ");
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // If the model already starts with the manufacturer, only the model is used, with its
            // first letter upper-cased. For example, "acme" with "acme X1" gives "Acme X1", while
            // "Acme" with "X1" gives "Acme X1" by joining them. Pipes are replaced by spaces (in
            // the first branch, after the first character) so the device text cannot be mistaken
            // for the " | " separators.
            if (model.startsWith(manufacturer)) {
                model = Character.toUpperCase(model.charAt(0)) + model.substring(1).replaceAll("\\|", " ");
            } else {
                model = (manufacturer + " " + model).replaceAll("\\|", " ");
            }
            userAgentBuilder.append(model);
            this.userAgent = userAgentBuilder.toString();
        }
        headers.put("User-Agent", this.userAgent);
        // This timestamp is in milliseconds, unlike the seconds-based created value in the
        // signature.
        headers.put("X-Timestamp", String.valueOf(System.currentTimeMillis()));
        headers.put("X-Language", this.language.name());
        // The unspecified, follow-system and auto-battery modes read the night bits of the current
        // configuration. MODE_NIGHT_NO forces light and MODE_NIGHT_YES forces dark; any other
        // mode is logged and treated as light.
        int nightMode = AppCompatDelegate.getDefaultNightMode();
        boolean isDarkTheme;
        if (nightMode != AppCompatDelegate.MODE_NIGHT_UNSPECIFIED && nightMode != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) {
                isDarkTheme = false;
            } else if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
                isDarkTheme = true;
            } else if (nightMode != AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY) {
                Log.d("BCTokenHttpsClient", "Cant determine night mode, undefined mode detected: ${getDefaultNightMode()}");
                isDarkTheme = false;
            } else {
                isDarkTheme = (this.context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            }
        } else {
            isDarkTheme = (this.context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
        if (isDarkTheme) {
            headers.put("x-theme", "dark");
        } else {
            headers.put("x-theme", "light");
        }
        return headers;
    }

    /**
     * Only 200 and 201 count as success, and every other code throws. For a body like
     * {"errors":[{"code":"X"}]}, the exception message is "X". If the body is not JSON, has no
     * errors, or the first error has no code, the HTTP response message is used instead. A null
     * response throws with code -1.
     */
    private static void checkResponse(BCRestResponse response) throws BCRestHttpRequestException {
        JSONArray errors;
        if (response == null) {
            throw new BCRestHttpRequestException(-1, "Received REST response was null.");
        }
        int code = response.getResponseCode();
        if (code != 200 && code != 201) {
            String errorDetail = null;
            try {
                JSONObject jsonResponse = new JSONObject(response.getResponseBody());
                if (!jsonResponse.isNull("errors") && (errors = jsonResponse.getJSONArray("errors")) != null && errors.length() > 0) {
                    JSONObject firstError = errors.getJSONObject(0);
                    if (!firstError.isNull("code")) {
                        errorDetail = firstError.getString("code");
                    }
                }
            } catch (JSONException e) {
            }
            String finalErrorDetail = errorDetail != null ? errorDetail : response.getResponseMessage();
            throw new BCRestHttpRequestException(code, finalErrorDetail);
        }
    }

    /**
     * Uses the CA base URL and sends no certificate spec. An empty string stands in for the access
     * token. A null or empty hostUserId is sent as "".
     */
    protected final ClientResponse registerClient(String clientCSR, String hostUserId) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getBaseUrl());
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("csr", clientCSR);
        parameters.put("anon_host_user_id", TextUtils.isEmpty(hostUserId) ? "" : hostUserId);
        BCRestRequest request = new BCRestRequest("clients", POST, buildHeaders(signed, "", POST.name(), "clients", parameters), parameters);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new ClientResponse(response);
    }

    /**
     * Like registerClient, this targets the CA base URL and sends no certificate spec. The request
     * path and the signed path are both "certificates/<clientId>".
     */
    protected final ClientResponse fetchCertificate(String accessToken, String clientId) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getBaseUrl());
        BCRestRequest request = new BCRestRequest(TokenStrings.concat("certificates/", clientId), GET, buildHeaders(signed, accessToken, GET.name(), TokenStrings.concat("certificates/", clientId), null), null);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new ClientResponse(response);
    }

    /**
     * Unlike registration, this targets the API host and sends the current certificate spec with
     * the request.
     */
    protected final ClientResponse rotateKey(String accessToken, String csr) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("csr", csr);
        BCRestRequest request = new BCRestRequest("key_rotation", POST, buildHeaders(signed, accessToken, POST.name(), "key_rotation", parameters), parameters, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new ClientResponse(response);
    }

    protected final UrlResponse startOnboarding(String accessToken, String callbackUrl) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("callback_url", callbackUrl);
        // The callback URL goes to the request as parameters, and also into the signed path
        // through buildQuery of the same map. The signed target therefore reads
        // "onboarding?callback_url=<encoded>".
        BCRestRequest request = new BCRestRequest("onboarding", GET, buildHeaders(signed, accessToken, GET.name(), StringUtils.newStringBuilder("onboarding").append(buildQuery(parameters)).toString(), null), parameters, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new UrlResponse(response);
    }

    /**
     * The body is parsed as JSON into the tutorial DTO.
     */
    protected final BCTokenDtoTutorial fetchTutorial(String accessToken) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        BCRestRequest request = new BCRestRequest("tutorial", GET, buildHeaders(signed, accessToken, GET.name(), "tutorial", null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoTutorial.Companion.fromJson(response.getResponseBody());
    }

    /**
     * This call is always signed and always uses the host with "-api" removed, whatever the
     * header signature setting.
     */
    protected final BCTokenDtoOnboardedCardsCount fetchOnboardedCardsCount(String sdkHost, String privatraId) throws BCRestHttpRequestException {
        applyRootUrl(getHost(true));
        String apiPath = TokenStrings.concat("public/onboarded_cards_count/", privatraId);
        LinkedHashMap<String, String> headers = buildHeaders(true, "", GET.name(), apiPath, null);
        // Overwrites the X-Sdk-Host value that buildHeaders took from the field. The header is not
        // among the signed items, so changing it after signing is allowed.
        headers.put("X-Sdk-Host", sdkHost);
        BCRestRequest request = new BCRestRequest(TokenStrings.concat("public/onboarded_cards_count/", privatraId), GET, headers, null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoOnboardedCardsCount.Companion.fromJson(response.getResponseBody());
    }

    protected final UrlResponse fetchPortalDeepLink(String accessToken, BCPortalDeepLink deepLink, String cardId, String callbackUrl) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("card_id", cardId);
        parameters.put("callback_url", callbackUrl);
        // A null deep link falls back to NONE, so the path below is always "portal/" plus that
        // link's value.
        if (deepLink == null) {
            deepLink = BCPortalDeepLink.NONE;
        }
        // The request path has no query, while the signed path adds
        // "?card_id=...&callback_url=..." built from the same parameter map.
        BCRestRequest request = new BCRestRequest(StringUtils.newStringBuilder("portal/").append(deepLink.getPortalDeepLink()).toString(), GET, buildHeaders(signed, accessToken, GET.name(), StringUtils.newStringBuilder("portal/").append(deepLink.getPortalDeepLink()).append(buildQuery(parameters)).toString(), null), parameters, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new UrlResponse(response);
    }

    /**
     * Fetches the timeline web view URL with a GET that has no parameters.
     */
    public final BCTokenDtoWebViewUrl fetchTimelineWebViewUrl(String accessToken) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        BCRestRequest request = new BCRestRequest("vas_webview/timeline", GET, buildHeaders(signed, accessToken, GET.name(), "vas_webview/timeline", null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoWebViewUrl.Companion.fromJson(response.getResponseBody());
    }

    /**
     * Fetches the discover web view URL with a GET that has no parameters.
     */
    public final BCTokenDtoWebViewUrl fetchDiscoverWebViewUrl(String accessToken) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        BCRestRequest request = new BCRestRequest("vas_webview/discover", GET, buildHeaders(signed, accessToken, GET.name(), "vas_webview/discover", null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoWebViewUrl.Companion.fromJson(response.getResponseBody());
    }

    /**
     * Fetches the payment success web view URL with a GET that has no parameters.
     */
    public final BCTokenDtoWebViewUrl fetchPaymentSuccessWebViewUrl(String accessToken) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        BCRestRequest request = new BCRestRequest("vas_webview/payment_success/current", GET, buildHeaders(signed, accessToken, GET.name(), "vas_webview/payment_success/current", null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoWebViewUrl.Companion.fromJson(response.getResponseBody());
    }

    public final BCTokenDtoSecurityMode fetchSecurityMode(String accessToken) throws BCRestHttpRequestException, JSONException {
        // Ignores the header signature setting and always signs, so it always uses the host with
        // "-api" removed. The access token is therefore never sent here.
        applyRootUrl(getHost(true));
        BCRestRequest request = new BCRestRequest("mode_select", GET, buildHeaders(true, accessToken, GET.name(), "mode_select", null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoSecurityMode.Companion.fromJson(response.getResponseBody());
    }

    /**
     * The pin_entry_mode parameter is added only when the unlock type gives a non-empty name.
     * Otherwise the map stays empty, the signed path is plain "wallet", and no query is sent.
     */
    protected final CardListResponse fetchWallet(String accessToken, BCUnlockType unlockType) throws BCRestHttpRequestException, JSONException, TokenParseException {
        boolean signed = useHeaderSignature();
        LinkedHashMap<String, Object> urlParams = new LinkedHashMap<>();
        String unlockTypeName = unlockType == null ? null : unlockType.getUnlockTypeName();
        if (!TextUtils.isEmpty(unlockTypeName)) {
            urlParams = new LinkedHashMap<>();
            urlParams.put("pin_entry_mode", unlockTypeName);
        }
        String apiPath = StringUtils.newStringBuilder("wallet").append(buildQuery(urlParams)).toString();
        BCRestRequest request = new BCRestRequest("wallet", GET, buildHeaders(signed, accessToken, GET.name(), apiPath, null), urlParams, this.certificateSpec);
        // The root URL is set after the request and its signed headers are built, but before
        // sending. The headers therefore take their host from getHost directly, not from the
        // template.
        applyRootUrl(getHost(signed));
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new CardListResponse(response);
    }

    protected final BCTokenDtoCardMenu fetchCardMenu(String accessToken) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        BCRestRequest request = new BCRestRequest("wallet/menus", GET, buildHeaders(signed, accessToken, GET.name(), "wallet/menus", null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoCardMenu.Companion.fromJson(response.getResponseBody());
    }

    protected final BCTokenDtoCardMenu fetchCardMenuForCard(String accessToken, String cardId) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        LinkedHashMap<String, Object> urlParams = new LinkedHashMap<>();
        // A null or empty card id sends no query, so the signed path is just "wallet/menu".
        if (!TextUtils.isEmpty(cardId)) {
            urlParams.put("card_id", cardId);
        }
        String apiPath = StringUtils.newStringBuilder("wallet/menu").append(buildQuery(urlParams)).toString();
        BCRestRequest request = new BCRestRequest("wallet/menu", GET, buildHeaders(signed, accessToken, GET.name(), apiPath, null), urlParams, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoCardMenu.Companion.fromJson(response.getResponseBody());
    }

    /**
     * The raw session secret is sent Base64-encoded without line breaks. The response is parsed
     * into a TokenReferenceResponse.
     */
    protected final TokenReferenceResponse createWallet(String accessToken, byte[] sessionSecret) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("secret", Base64.encodeToString(sessionSecret, Base64.NO_WRAP));
        BCRestRequest request = new BCRestRequest("wallet", POST, buildHeaders(signed, accessToken, POST.name(), "wallet", parameters), parameters, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new TokenReferenceResponse(response);
    }

    protected final TokenReferenceResponse migrateWallet(String accessToken, byte[] sessionSecret, byte[] migrationCode) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("secret", Base64.encodeToString(sessionSecret, Base64.NO_WRAP));
        // The migration code bytes become text using the platform's default charset.
        parameters.put("migration_code", new String(migrationCode));
        BCRestRequest request = new BCRestRequest("wallet", POST, buildHeaders(signed, accessToken, POST.name(), "wallet", parameters), parameters, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new TokenReferenceResponse(response);
    }

    /**
     * DELETE without a body. The digest is taken over the empty string, and the response is only
     * checked, not parsed.
     */
    protected final void deleteWallet(String accessToken) throws BCRestHttpRequestException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        BCRestRequest request = new BCRestRequest("wallet", DELETE, buildHeaders(signed, accessToken, DELETE.name(), "wallet", null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
    }

    protected final CardTokenDto fetchCard(String accessToken, String cardId) throws BCRestHttpRequestException, JSONException, TokenParseException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        // The card JSON is parsed straight from the body. Parse errors come out as JSONException
        // or TokenParseException.
        BCRestRequest request = new BCRestRequest(TokenStrings.concat("cards/", cardId), GET, buildHeaders(signed, accessToken, GET.name(), TokenStrings.concat("cards/", cardId), null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new CardTokenDto(new JSONObject(response.getResponseBody()));
    }

    protected final void deleteCard(String accessToken, String cardId) throws BCRestHttpRequestException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        // DELETE on "cards/<cardId>". The response is only checked.
        BCRestRequest request = new BCRestRequest(TokenStrings.concat("cards/", cardId), DELETE, buildHeaders(signed, accessToken, DELETE.name(), TokenStrings.concat("cards/", cardId), null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
    }

    /**
     * The path is taken from callbackPath, and the same text is used for both the request and the
     * signed target. acknowledgeType must be non-null, because its value is read.
     */
    protected final void acknowledgeNotification(String accessToken, String callbackPath, BCAcknowledgeType acknowledgeType) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("ack", acknowledgeType.getValue());
        BCRestRequest request = new BCRestRequest(TokenStrings.concat("", callbackPath), POST, buildHeaders(signed, accessToken, POST.name(), TokenStrings.concat("", callbackPath), parameters), parameters, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
    }

    protected final TokenStatusResponse createSession(String accessToken, byte[] newSecret, String cardId, String currentBarcode, String storedBarcodes, LinkedList<TimestampedToken> usedTokens) throws BCRestHttpRequestException, JSONException, TokenParseException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("secret", Base64.encodeToString(newSecret, Base64.NO_WRAP));
        parameters.put("card_id", cardId);
        // A null current barcode is sent as "new".
        parameters.put("current", currentBarcode == null ? "new" : currentBarcode);
        parameters.put("stored_barcodes", storedBarcodes);
        // The used tokens are turned into a JSON array inside the parameter map. The body digest
        // therefore includes their serialized form.
        parameters.put("used_tokens", new JSONArray(BCTokenJsonUtil.listToJson(usedTokens)));
        BCRestRequest request = new BCRestRequest("sessions", POST, buildHeaders(signed, accessToken, POST.name(), "sessions", parameters), parameters, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new TokenStatusResponse(response);
    }

    /**
     * PUT carries both secrets, Base64-encoded without line breaks, so the server can match the
     * previous secret before taking the new one.
     */
    protected final void rotateWalletSecret(String accessToken, byte[] oldSecret, byte[] newSecret) throws BCRestHttpRequestException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("new_secret", Base64.encodeToString(newSecret, Base64.NO_WRAP));
        parameters.put("prev_secret", Base64.encodeToString(oldSecret, Base64.NO_WRAP));
        BCRestRequest request = new BCRestRequest("wallet", PUT, buildHeaders(signed, accessToken, PUT.name(), "wallet", parameters), parameters, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
    }

    protected final CodeResponse approveOrder(String accessToken, int tipAmount, String code, String token, String state) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("code", code);
        parameters.put("token", token);
        // The tip amount is sent as a decimal string, so a tip of 250 becomes "250".
        parameters.put("tip_amount", tipAmount + "");
        parameters.put("state", state);
        BCRestRequest request = new BCRestRequest("orders/approve", POST, buildHeaders(signed, accessToken, POST.name(), "orders/approve", parameters), parameters, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new CodeResponse(response);
    }

    /**
     * Posts to the same endpoint as approveOrder but without a token, and does not parse the
     * response.
     */
    protected final void submitOrderApproval(String accessToken, String code, String state, int tipAmount) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("code", code);
        parameters.put("tip_amount", tipAmount + "");
        parameters.put("state", state);
        BCRestRequest request = new BCRestRequest("orders/approve", POST, buildHeaders(signed, accessToken, POST.name(), "orders/approve", parameters), parameters, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
    }

    protected final void confirmMerchantToken(String accessToken, String merchantToken, String state) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("merchant_token", merchantToken);
        // state must not be null, because it is lower-cased here.
        parameters.put("state", state.toLowerCase());
        BCRestRequest request = new BCRestRequest("merchant_tokens/confirm", POST, buildHeaders(signed, accessToken, POST.name(), "merchant_tokens/confirm", parameters), parameters, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
    }

    /**
     * x-mini-app-id is added only for a non-null id and after buildHeaders has run. It is not in
     * the signed header list, so adding it does not change the signature.
     */
    protected final BCTokenQRCodeResponse requestQrCode(String accessToken, String qrCode, String token, String miniAppId) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("qr_code", qrCode);
        parameters.put("token", token);
        LinkedHashMap<String, String> headers = buildHeaders(signed, accessToken, POST.name(), "qr_code", parameters);
        if (miniAppId != null) {
            headers.put("x-mini-app-id", miniAppId);
        }
        BCRestRequest request = new BCRestRequest("qr_code", POST, headers, parameters, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new BCTokenQRCodeResponse(response);
    }

    /**
     * POST without a body, so the digest covers the empty string.
     */
    protected final BCTokenDtoLoyaltyClaimToken claimLoyaltyToken(String accessToken) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        BCRestRequest request = new BCRestRequest("wallet/loyalty_claim", POST, buildHeaders(signed, accessToken, POST.name(), "wallet/loyalty_claim", null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new BCTokenDtoLoyaltyClaimToken(response);
    }

    protected final RetailerResponse fetchAppSwitchHost(String accessToken, String appSwitchHostId) throws BCRestHttpRequestException, JSONException, TokenParseException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        // The host id is lower-cased in both the request path and the signed path, so they match.
        // A null id throws NullPointerException.
        BCRestRequest request = new BCRestRequest(StringUtils.newStringBuilder("appswitch/host/").append(appSwitchHostId.toLowerCase()).toString(), GET, buildHeaders(signed, accessToken, GET.name(), StringUtils.newStringBuilder("appswitch/host/").append(appSwitchHostId.toLowerCase()).toString(), null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new RetailerResponse(response);
    }

    protected final BCTokenDtoCardRequestToken requestCardToken(String accessToken) throws BCRestHttpRequestException, JSONException {
        boolean signed = useHeaderSignature();
        applyRootUrl(getHost(signed));
        // POST without a body. The card request token is parsed from the response.
        BCRestRequest request = new BCRestRequest("card-requests", POST, buildHeaders(signed, accessToken, POST.name(), "card-requests", null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new BCTokenDtoCardRequestToken(response);
    }

    private void applyRootUrl(String url) {
        this.restTemplate.setRootUrl("https://" + url + "/v1");
    }

    /**
     * If the store cannot be read, the call falls back to bearer headers.
     */
    private boolean useHeaderSignature() {
        try {
            return this.tokenStore.isUseHeaderSignature();
        } catch (BCTokenException e) {
            return false;
        }
    }

    protected final void setSdkHost(String sdkHost) {
        this.sdkHost = sdkHost;
    }

    protected final void setCertificateAlias(String certificateKeyAlias) {
        // Replaces the whole spec, so later requests and signatures use the new key alias.
        this.certificateSpec = new BCRestRequestCertificateSpec("at.privatra.sdk.token.BC_TOKEN_X-SIGNED", certificateKeyAlias);
    }

    /**
     * Takes effect from the next request's X-Language header.
     */
    protected final void setLanguage(BCLanguage language) {
        this.language = language;
    }
}
