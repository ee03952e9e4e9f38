/*
 * Reply to both the payment-initialisation and the start-purchase requests. It adds session UUID,
 * merchant, token, amount and currency to the shared status fields.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

final class PaymentInitResponse extends BaseResponse {
    /**
     * Stays 0 when the key is missing or JSON null. getInt throws JSONException if the value
     * cannot be read as a number.
     */
    private int amount;
    private String currency;
    private String merchant;
    private String sessionUuid;
    private String token;

    /**
     * Each string field stays null when its key is missing or JSON null.
     */
    protected PaymentInitResponse(JSONObject json) throws JSONException {
        super(json);
        if (!json.isNull("session_uuid")) {
            this.sessionUuid = json.getString("session_uuid");
        }
        if (!json.isNull("merchant")) {
            this.merchant = json.getString("merchant");
        }
        if (!json.isNull("token")) {
            this.token = json.getString("token");
        }
        if (!json.isNull("amount")) {
            this.amount = json.getInt("amount");
        }
        if (!json.isNull("currency")) {
            this.currency = json.getString("currency");
        }
    }

    protected final int getAmount() {
        return this.amount;
    }

    protected final String getCurrency() {
        return this.currency;
    }

    protected final String getMerchant() {
        return this.merchant;
    }

    protected final String getSessionUuid() {
        return this.sessionUuid;
    }

    protected final String getToken() {
        return this.token;
    }
}
