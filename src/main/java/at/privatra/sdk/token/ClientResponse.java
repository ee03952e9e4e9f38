/*
 * Extends the base token response with two optional fields read from the same JSON body after the
 * base class has parsed it. Both stay null when the body is null or the key is missing or JSON
 * null.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the client registration, key rotation and certificate calls.
 */
final class ClientResponse extends BaseTokenResponse {
    private String deviceId;
    private String certificate;

    protected ClientResponse(BCRestResponse response) throws JSONException {
        super(response);
        if (response.getResponseBody() != null) {
            // A body that is not a JSON object throws JSONException out of the constructor.
            JSONObject json = new JSONObject(response.getResponseBody());
            if (!json.isNull("device_id")) {
                this.deviceId = json.getString("device_id");
            }
            if (!json.isNull("certificate")) {
                this.certificate = json.getString("certificate");
            }
        }
    }

    /**
     * @return the access token (JWT) the server issued
     */
    protected final String getAccessToken() {
        // The token is whatever the base class parsed as its value.
        return getValue();
    }

    protected final String getDeviceId() {
        return deviceId;
    }

    /**
     * @return the PEM client certificate, null when absent
     */
    protected final String getCertificate() {
        return certificate;
    }
}
