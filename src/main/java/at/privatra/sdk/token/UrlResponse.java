/*
 * Reads the url value from a REST response's JSON body after the base class has taken the
 * response. getUrl returns that value, or null when the body or the key is missing.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

final class UrlResponse extends BaseTokenResponse {
    private String url;

    protected UrlResponse(BCRestResponse response) throws JSONException {
        super(response);
        if (response.getResponseBody() != null) {
            JSONObject json = new JSONObject(response.getResponseBody());
            if (!json.isNull("url")) {
                this.url = json.getString("url");
            }
            if (!json.isNull("target")) {
                json.getString("target");
            }
        }
    }

    protected final String getUrl() {
        return this.url;
    }
}
