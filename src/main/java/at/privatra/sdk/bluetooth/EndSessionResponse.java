/*
 * Reply to the end-session request. On top of the shared status fields it carries an optional
 * payload string, which is null when the key is missing or JSON null.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

final class EndSessionResponse extends BaseResponse {
    private String payload;

    protected EndSessionResponse(JSONObject json) throws JSONException {
        super(json);
        if (!json.isNull("payload")) {
            this.payload = json.getString("payload");
        }
    }

    public final String getPayload() {
        return this.payload;
    }
}
