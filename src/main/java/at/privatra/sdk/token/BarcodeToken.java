/*
 * Holds a barcode and its expiry date, read from JSON by handle and written back by toJson, with
 * toString returning that JSON. The expiry is parsed and formatted with
 * BCDateTimeUtil.DATE_FORMAT_SHORT_UTC, so both directions use one pattern.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCDateTimeUtil;

import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class BarcodeToken extends MessageHandler {
    private String barcode;
    private Date validUntil;

    protected final String getBarcode() {
        return this.barcode;
    }

    protected final Date getValidUntil() {
        return this.validUntil;
    }

    @Override // at.privatra.sdk.token.MessageHandler
    final void handle(JSONObject json) throws JSONException {
        // Unlike BankInfo, json must not be null here; a missing or null key leaves its field as
        // it was.
        if (!json.isNull("barcode")) {
            this.barcode = json.getString("barcode");
        }
        if (!json.isNull("valid_until")) {
            this.validUntil = BCDateTimeUtil.dateFromString(json.getString("valid_until"), BCDateTimeUtil.DATE_FORMAT_SHORT_UTC);
        }
    }

    @Override // at.privatra.sdk.token.MessageHandler
    final String toJson() {
        LinkedHashMap<String, BCTokenJsonUtil.BCJsonEntry> map = new LinkedHashMap<>();
        map.put("barcode", new BCTokenJsonUtil.BCJsonEntry(this.barcode));
        map.put("valid_until", new BCTokenJsonUtil.BCJsonEntry(BCDateTimeUtil.dateToString(this.validUntil, BCDateTimeUtil.DATE_FORMAT_SHORT_UTC)));
        return BCTokenJsonUtil.toJson(map);
    }

    @Override
    public final String toString() {
        return toJson();
    }

    /**
     * Parses nothing; handle has to be called to fill the fields.
     */
    protected BarcodeToken() {
    }
}
