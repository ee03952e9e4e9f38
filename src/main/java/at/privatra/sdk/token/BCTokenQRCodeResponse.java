/*
 * Parses the JSON body of a QR-code scan reply into fields once, in the constructor; the getters
 * only return them. The action tells the caller what to do next, and the other fields are optional
 * extras that stay null or false when absent.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the server to a scanned QR code.
 */
public class BCTokenQRCodeResponse {

    public enum QRCodeAction {
        WEBVIEW,
        WEBVIEW_INTERNAL,
        SUCCESS,
        ERROR
    }

    /**
     * ERROR stays the action when the body is null or has no action.
     */
    private QRCodeAction action = QRCodeAction.ERROR;
    private String webViewUrl;
    private String miniAppId;
    private boolean activeCardRequired;
    private String title;
    private String message;

    public BCTokenQRCodeResponse(BCRestResponse response) throws JSONException {
        if (response.getResponseBody() != null) {
            // A body that is not a JSON object throws JSONException out of the constructor.
            JSONObject json = new JSONObject(response.getResponseBody());
            if (!json.isNull("action")) {
                // Upper-casing makes the match case-insensitive, so "webview" gives WEBVIEW; a
                // name outside the enum makes valueOf throw IllegalArgumentException.
                action = QRCodeAction.valueOf(json.getString("action").toUpperCase());
            }
            webViewUrl = json.optString("webview_url", null);
            miniAppId = json.optString("mini_app_id", null);
            activeCardRequired = json.optBoolean("active_card_required", false);
            title = json.optString("title", null);
            message = json.optString("message", null);
        }
    }

    public QRCodeAction getAction() {
        return action;
    }

    public String getWebViewUrl() {
        return webViewUrl;
    }

    public String getMiniAppId() {
        return miniAppId;
    }

    public boolean getActiveCardRequired() {
        return activeCardRequired;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
