/*
 * Keeps the card's raw features JSON as received and reads flags from it on demand.
 */
package at.privatra.sdk.token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The features object of a card.
 */
final class FeatureSet extends MessageHandler {
    private JSONObject json;

    /**
     * Leaves json null, so handle must run before toJson or isEnabled.
     */
    protected FeatureSet() {
    }

    protected FeatureSet(JSONObject json) throws JSONException {
        handle(json);
    }

    @Override
    final void handle(JSONObject json) throws JSONException {
        this.json = json;
    }

    @Override
    final String toJson() {
        return json.toString();
    }

    protected final boolean isEnabled() {
        // Gives false when the key is missing.
        return json.optBoolean("enabled");
    }
}
