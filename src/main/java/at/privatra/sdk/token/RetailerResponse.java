/*
 * Parses a REST response body for a retailer's background color, logo URL and display name, and
 * turns them into a BCRetailer. The base class receives the response first. A null body or a
 * missing key leaves the matching field null.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

final class RetailerResponse extends BaseTokenResponse {
    private String backgroundColor;
    private String displayName;
    private String logoUrl;

    protected RetailerResponse(BCRestResponse response) throws JSONException {
        super(response);
        if (response.getResponseBody() != null) {
            JSONObject json = new JSONObject(response.getResponseBody());
            if (!json.isNull("background_color")) {
                this.backgroundColor = json.getString("background_color");
            }
            if (!json.isNull("logo_url")) {
                this.logoUrl = json.getString("logo_url");
            }
            if (!json.isNull("display_name")) {
                this.displayName = json.getString("display_name");
            }
        }
    }

    protected final BCRetailer createRetailer() {
        // Arguments go in the order background color, logo URL, display name.
        return new BCRetailer(this.backgroundColor, this.logoUrl, this.displayName);
    }
}
