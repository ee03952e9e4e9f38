package at.privatra.sdk.token;

import org.json.JSONException;
import org.json.JSONObject;

abstract class MessageHandler
{
    abstract String getType();

    abstract void handle(JSONObject payload)
            throws JSONException, TokenParseException;
}
