/*
 * Extracts one string value from a REST response: the first entry of a header when present,
 * otherwise a field of the JSON body.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class BaseTokenResponse {

    private String value;

    protected BaseTokenResponse(BCRestResponse response) throws JSONException {
        List<String> vl = response.getResponseHeaderEntry("");
        if (vl != null) {
            value = vl.get(0);
        }
        else if (response.getResponseBody() != null) {
            JSONObject root = new JSONObject(response.getResponseBody());
            // A missing or JSON-null field leaves value null.
            if (!root.isNull("")) {
                value = root.getString("");
            }
        }
    }

    protected final String getValue() {
        return value;
    }
}
