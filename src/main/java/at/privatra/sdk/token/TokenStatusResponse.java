/*
 * Parses a token status REST response: the base class reads the single value, then this
 * constructor reparses the JSON body for offline barcode tokens, an unread message count, the
 * current barcode and shortcode, and a label. Each field stays at its default when absent or
 * JSON-null.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

final class TokenStatusResponse extends BaseTokenResponse {

    private LinkedList<BarcodeToken> offlineTokens;
    private int unreadMessages;
    private String barcode;
    private String shortcode;
    private String label;

    protected TokenStatusResponse(BCRestResponse response)
            throws JSONException, TokenParseException {
        super(response);
        // Without a body every field keeps its default: null, and zero for unreadMessages.
        if (response.getResponseBody() != null) {
            JSONObject obj = new JSONObject(response.getResponseBody());
            if (!obj.isNull("offline")) {
                offlineTokens = new LinkedList<>();
                // The array is turned back into text because BCTokenJsonUtil.fromJsonArray takes a
                // JSON string.
                String jsonPart = obj.getJSONArray("offline").toString();
                offlineTokens.addAll(BCTokenJsonUtil.fromJsonArray(
                        BarcodeToken.class, jsonPart));
            }
            if (!obj.isNull("unread_messages")) {
                unreadMessages = obj.getInt("unread_messages");
            }
            if (!obj.isNull("current")) {
                // Only the nested current object carries shortcode and barcode; a null current
                // leaves both null.
                JSONObject currentObj = obj.getJSONObject("current");
                if (!currentObj.isNull("shortcode")) {
                    shortcode = currentObj.getString("shortcode");
                }
                if (!currentObj.isNull("barcode")) {
                    barcode = currentObj.getString("barcode");
                }
            }
            if (!obj.isNull("")) {
                label = obj.getString("");
            }
        }
    }

    protected final String getBarcode() {
        return barcode;
    }

    protected final LinkedList<BarcodeToken> getOfflineTokens() {
        return offlineTokens;
    }

    protected final String getLabel() {
        return label;
    }

    protected final String getShortcode() {
        return shortcode;
    }

    protected final int getUnreadMessages() {
        return unreadMessages;
    }
}
