/*
 * Base type for handlers that process a JSON payload and can render themselves as a JSON string.
 */
package at.privatra.sdk.token;

import org.json.JSONException;
import org.json.JSONObject;

abstract class MessageHandler
{
    abstract String toJson();

    /**
     * Implementations report malformed payloads through JSONException or TokenParseException.
     */
    abstract void handle(JSONObject payload)
            throws JSONException, TokenParseException;
}
