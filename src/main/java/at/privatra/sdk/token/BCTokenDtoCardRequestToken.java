/*
 * Reads the token string out of the card request response body. It stays null when the body or the
 * token is absent.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the card request call.
 */
final class BCTokenDtoCardRequestToken {
    private String cardRequestToken;

    BCTokenDtoCardRequestToken(BCRestResponse response) throws JSONException {
        if (response.getResponseBody() != null) {
            // Text that is not a JSON object makes this constructor throw JSONException to the
            // caller.
            JSONObject json = new JSONObject(response.getResponseBody());
            // isNull is true for both a missing key and JSON null.
            if (!json.isNull("token")) {
                cardRequestToken = json.getString("token");
            }
        }
    }

    String getCardRequestToken() {
        return cardRequestToken;
    }
}
