/*
 * Copies every top-level field of a JSON object into a claims map and exposes only the "topic"
 * claim.
 */
package at.privatra.sdk.token;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class JwtPayload {

    private HashMap claims;

    protected JwtPayload(String jsonString) throws JSONException, JwtException {
        // check if string has json format
        if (!jsonString.startsWith("{") || !jsonString.endsWith("}")) {
            // The brace check rejects non-object text with a JwtException before JSONObject
            // parsing is attempted.
            throw new JwtException("The header json string doesn't have a valid JSON format.");
        }

        // create map from json
        claims = new HashMap<String, Object>();
        JSONObject json = new JSONObject(jsonString);

        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String k = iterator.next();
            // Values are stored as json.get returns them, so nested objects stay JSONObject and
            // arrays stay JSONArray.
            claims.put(k, json.get(k));
        }
    }

    protected final Object getTopic() {
        // Returns null when the payload has no "topic" field.
        return claims.get("topic");
    }

}
