/*
 * Reply to start-session: the new session UUID plus the product list, with each entry built into a
 * BCVendingMachineProductImpl.
 */
package at.privatra.sdk.bluetooth;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StartSessionResponse extends BaseResponse {
    private ArrayList<BCVendingMachineProductImpl> products;
    private String sessionUuid;

    protected StartSessionResponse(JSONObject json) throws JSONException {
        super(json);
        if (!json.isNull("session_uuid")) {
            this.sessionUuid = json.getString("session_uuid");
        }
        // A missing or JSON-null key leaves the list null, while an empty array gives an empty
        // list. An element that is not a JSON object makes getJSONObject throw.
        if (!json.isNull("products")) {
            this.products = new ArrayList();
            JSONArray productsJson = json.getJSONArray("products");
            for (int i = 0; i < productsJson.length(); i++) {
                this.products.add(new BCVendingMachineProductImpl(productsJson.getJSONObject(i)));
            }
        }
    }

    /**
     * Returns the list itself, so StartSessionTask hands this same instance to setProducts.
     */
    protected final ArrayList<BCVendingMachineProductImpl> getProducts() {
        return this.products;
    }

    protected final String getSessionUuid() {
        return this.sessionUuid;
    }
}
