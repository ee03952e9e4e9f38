/*
 * Reply to both finalize requests. It adds an optional session UUID and payload string to the
 * shared status fields; each stays null when its key is missing or JSON null.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

final class FinalizeResponse extends BaseResponse {
    private String payload;
    private String sessionUuid;

    protected FinalizeResponse(JSONObject json) throws JSONException {
        super(json);
        if (!json.isNull("session_uuid")) {
            this.sessionUuid = json.getString("session_uuid");
        }
        if (!json.isNull("payload")) {
            this.payload = json.getString("payload");
        }
    }

    protected final String getPayload() {
        return this.payload;
    }

    protected final String getSessionUuid() {
        return this.sessionUuid;
    }
}
