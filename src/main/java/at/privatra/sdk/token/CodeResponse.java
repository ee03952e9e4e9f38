/*
 * Reads the optional "barcode" and "code" strings from a REST response body after the base class
 * has processed the response.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

final class CodeResponse extends BaseTokenResponse {

    private String barcode;
    private String code;

    protected CodeResponse(BCRestResponse response) throws JSONException {
        super(response);

        String responseString = response.getResponseBody();

        // A null body leaves both fields null; a body that is not a JSON object makes the
        // constructor throw JSONException.
        if (responseString != null) {
            JSONObject jsonResponse = new JSONObject(responseString);

            // isNull is true for a missing key and for JSON null, so each field stays null unless
            // a value is present.
            if (!jsonResponse.isNull("barcode")) {
                this.barcode = jsonResponse.getString("barcode");
            }

            if (!jsonResponse.isNull("code")) {
                this.code = jsonResponse.getString("code");
            }
        }
    }

    protected final String getBarcode() {
        return this.barcode;
    }

    protected final String getCode() {
        return this.code;
    }
}
