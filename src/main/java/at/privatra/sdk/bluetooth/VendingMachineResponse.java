/*
 * Reply to the vending-machine lookup. It holds the machine, built from the vending_machine object
 * together with the ssid it was looked up by, plus the payload and abort-payload strings as
 * received.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

final class VendingMachineResponse extends BaseResponse {
    private String abortPayload;
    private String payload;
    private BCVendingMachineImpl vendingMachine;

    /**
     * Each field stays null when its key is missing or JSON null. The ssid is used only when a
     * machine object is present.
     */
    protected VendingMachineResponse(String ssid, JSONObject json) throws JSONException {
        super(json);
        if (!json.isNull("vending_machine")) {
            this.vendingMachine = new BCVendingMachineImpl(ssid, json.getJSONObject("vending_machine"));
        }
        if (!json.isNull("payload")) {
            this.payload = json.getString("payload");
        }
        if (!json.isNull("abort_payload")) {
            this.abortPayload = json.getString("abort_payload");
        }
    }

    protected final String getAbortPayload() {
        return this.abortPayload;
    }

    protected final String getPayload() {
        return this.payload;
    }

    protected final BCVendingMachineImpl getVendingMachine() {
        return this.vendingMachine;
    }
}
