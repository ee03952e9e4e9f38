/*
 * Talks to the vending backend over REST. Each public method builds ordered parameters, sends them
 * through one shared BCRestTemplate, parses the reply body as a JSON object and wraps it in the
 * matching response class. The root URL is fixed in the constructor and can be reset later through
 * updateRootUrl. The background tasks in this package call these methods from handleBackground and
 * check the result with validateResponse.
 */
package at.privatra.sdk.bluetooth;

import android.content.Context;

import at.privatra.sdk.bluetooth.BCBluetoothManager.Environment;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;
import at.privatra.sdk.core.network.BCRestTemplate;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class BluetoothRestClient {
    /**
     * Only its root URL changes after construction, through updateRootUrl.
     */
    private BCRestTemplate restTemplate;

    public BluetoothRestClient(Context context, Environment environment, String restEndpoint) {
        // The template environment is looked up by the SDK environment's constant name, so both
        // enums need a constant of that name or valueOf throws IllegalArgumentException.
        this.restTemplate = BCRestTemplate.Builder.create(BCRestTemplate.Environment.valueOf(environment.name()));
        this.restTemplate.setRootUrl(resolveRootUrl(context, environment, restEndpoint));
    }

    /**
     * Starts from the environment's default root URL. Only STAGING with a non-empty restEndpoint
     * is changed: every occurrence of the staging base endpoint string inside that URL is replaced
     * with restEndpoint.
     */
    private static String resolveRootUrl(Context context, Environment environment, String restEndpoint) {
        String restRootUrl = environment.getRestRootUrl(context);
        // On staging a given endpoint replaces the default staging base endpoint
        if (environment == Environment.STAGING && restEndpoint != null && restEndpoint.length() > 0) {
            restRootUrl = restRootUrl.replace(context.getString(R.string.privatra_sdk_bluetooth_base_endpoint_staging), restEndpoint);
        }
        return restRootUrl;
    }

    /**
     * Sends session_uuid, token and barcode as POST parameters in that order, since LinkedHashMap
     * keeps insertion order. Throws JSONException if the body is not a JSON object.
     */
    public final FinalizeResponse finalizePayment(String sessionUuid, String token, String barcode) throws BCRestHttpRequestException, JSONException {
        LinkedHashMap<String, Object> params = new LinkedHashMap();
        params.put("session_uuid", sessionUuid);
        params.put("token", token);
        params.put("barcode", barcode);
        return new FinalizeResponse(new JSONObject(this.restTemplate.requestSyncUseUrlParams(new BCRestRequest("/api/finalize_payment", BCRestRequestMethod.POST, null, params)).getResponseBody()));
    }

    public final PaymentInitResponse startPurchase(int productId, String sessionUuid) throws BCRestHttpRequestException, JSONException {
        LinkedHashMap params = new LinkedHashMap();
        params.put("session_uuid", sessionUuid);
        // The product id is sent as its decimal string, so 42 becomes "42".
        params.put("product_id", productId + "");
        BCRestRequest request = new BCRestRequest("/api/start_purchase_products", BCRestRequestMethod.POST, null, params);
        return new PaymentInitResponse(new JSONObject(this.restTemplate.requestSyncUseUrlParams(request).getResponseBody()));
    }

    public final EndSessionResponse endSession(String sessionId, String payload) throws BCRestHttpRequestException, JSONException {
        LinkedHashMap<String, Object> params = new LinkedHashMap();
        params.put("session_uuid", sessionId);
        // The payload is passed on as given; EndSessionTask hands in the Base64 text of the
        // machine's bytes.
        params.put("payload", payload);
        return new EndSessionResponse(new JSONObject(this.restTemplate.requestSyncUseUrlParams(new BCRestRequest("/api/end_session", BCRestRequestMethod.POST, null, params)).getResponseBody()));
    }

    public final VendingMachineResponse getVendingMachine(String ssid) throws BCRestHttpRequestException, JSONException {
        LinkedHashMap<String, Object> params = new LinkedHashMap();
        params.put("ble_ssid", ssid);
        // Uses GET rather than POST. The ssid is also handed to the response so the parsed machine
        // is built with it.
        return new VendingMachineResponse(ssid, new JSONObject(this.restTemplate.requestSyncUseUrlParams(new BCRestRequest("/api/get_vending_machine", BCRestRequestMethod.GET, null, params)).getResponseBody()));
    }

    /**
     * Same parameters and parsing as finalizePayment, but sent to the finalize path for purchased
     * products.
     */
    public final FinalizeResponse finalizePurchaseProducts(String sessionUuid, String token, String barcode) throws BCRestHttpRequestException, JSONException {
        LinkedHashMap<String, Object> params = new LinkedHashMap();
        params.put("session_uuid", sessionUuid);
        params.put("token", token);
        params.put("barcode", barcode);
        return new FinalizeResponse(new JSONObject(this.restTemplate.requestSyncUseUrlParams(new BCRestRequest("/api/finalize_purchase_products", BCRestRequestMethod.POST, null, params)).getResponseBody()));
    }

    public final PaymentInitResponse initializePayment(String sessionUuid, String payload) throws BCRestHttpRequestException, JSONException {
        LinkedHashMap<String, Object> params = new LinkedHashMap();
        params.put("session_uuid", sessionUuid);
        params.put("payload", payload);
        BCRestRequest request = new BCRestRequest("/api/initialize_payment", BCRestRequestMethod.POST, null, params);
        return new PaymentInitResponse(new JSONObject(this.restTemplate.requestSyncUseUrlParams(request).getResponseBody()));
    }

    public final StartSessionResponse startSession(String ssid, String payload) throws BCRestHttpRequestException, JSONException {
        LinkedHashMap<String, Object> params = new LinkedHashMap();
        // StartSessionTask passes the Bluetooth device name here as ble_ssid.
        params.put("ble_ssid", ssid);
        params.put("payload", payload);
        return new StartSessionResponse(new JSONObject(this.restTemplate.requestSyncUseUrlParams(new BCRestRequest("/api/start_session", BCRestRequestMethod.POST, null, params)).getResponseBody()));
    }

    /**
     * Applies the same staging rule as the constructor, so later requests use the new root URL,
     * while the template keeps the environment it was built with.
     */
    protected final void updateRootUrl(Context context, Environment environment, String restEndpoint) {
        this.restTemplate.setRootUrl(resolveRootUrl(context, environment, restEndpoint));
    }
}
