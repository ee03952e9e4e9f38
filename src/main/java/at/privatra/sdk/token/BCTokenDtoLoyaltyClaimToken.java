/*
 * Reads the token field of the loyalty claim response. A null body, a missing key or JSON null all
 * leave it null.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the loyalty claim call.
 */
final class BCTokenDtoLoyaltyClaimToken {
    private String loyaltyClaimToken;

    BCTokenDtoLoyaltyClaimToken(BCRestResponse response) throws JSONException {
        if (response.getResponseBody() != null) {
            // Invalid JSON throws JSONException out of the constructor.
            JSONObject json = new JSONObject(response.getResponseBody());
            if (!json.isNull("token")) {
                loyaltyClaimToken = json.getString("token");
            }
        }
    }

    String getLoyaltyClaimToken() {
        return loyaltyClaimToken;
    }
}
