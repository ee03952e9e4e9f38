/*
 * One product of a session, read from its JSON object.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product offered by a vending machine in a session.
 */
public final class BCVendingMachineProductImpl {
    private final int id;
    private final String name;

    BCVendingMachineProductImpl(JSONObject json) throws JSONException {
        // The id is required, so a missing or non-numeric id throws JSONException; the name falls
        // back to null when absent.
        this.id = json.getInt("id");
        this.name = json.optString("name", null);
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
