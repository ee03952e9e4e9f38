/*
 * Parses the status, error code and message that every backend reply carries; each subclass passes
 * its JSON object up here first and then reads its own extra keys.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseResponse {
    private int errorCode;
    private String message;
    private String status;

    /**
     * A key that is missing or JSON null leaves its field at the default, so errorCode stays 0 and
     * the strings stay null.
     */
    protected BaseResponse(JSONObject json) throws JSONException {
        if (!json.isNull("status")) {
            this.status = json.getString("status");
        }
        if (!json.isNull("error_code")) {
            this.errorCode = json.getInt("error_code");
        }
        if (!json.isNull("msg")) {
            this.message = json.getString("msg");
        }
    }

    protected final int getErrorCode() {
        return this.errorCode;
    }

    protected final String getMessage() {
        return this.message;
    }

    protected final String getStatus() {
        return this.status;
    }
}
