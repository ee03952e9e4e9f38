/*
 * Reads the "reference" and "id" strings from a REST response body, in addition to what
 * BaseTokenResponse reads. A null body leaves both fields null, as does a missing or JSON-null
 * key. A body that is not a JSON object makes the constructor throw JSONException.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

final class TokenReferenceResponse extends BaseTokenResponse {
    private String reference;
    private String id;

    protected TokenReferenceResponse(BCRestResponse response) throws JSONException {
        super(response);

        String body = response.getResponseBody();
        if (body != null) {
            JSONObject json = new JSONObject(body);

            if (! json.isNull("reference")) {
                this.reference = json.getString("reference");
            }
            if (! json.isNull("id")) {
                this.id = json.getString("id");
            }
        }
    }

    public final String getId() {
        return this.id;
    }

    protected final String getReference() {
        return this.reference;
    }
}
