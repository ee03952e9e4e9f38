/*
 * Parses a card-list REST response body as JSON into the card list, three URLs, two display flags,
 * a UI SDK config and an extended-custom-text flag, all read through package-level getters. A key
 * that is absent or JSON null leaves its object field null. The parsed boolean defaults are true
 * for both display flags and false for extended custom text. If the body itself is null, nothing
 * is parsed, so every boolean keeps the Java default of false, including the two display flags.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses the response of a card list response.
 */
final class CardListResponse extends BaseTokenResponse {

    /**
     * Null, not empty, when the body has no "cards" key or its value is JSON null.
     */
    private LinkedList<CardTokenDto> cards;
    private String newCardUrl;
    private String webviewUrl;
    private String newWebviewUrl;
    private boolean showDefaultCard;
    private boolean showCardSettingsIcon;
    private BCUiSdkConfig uiSdkConfig;
    private boolean enableExtendedCustomText;

    protected CardListResponse(final BCRestResponse response) throws JSONException, TokenParseException {
        super(response);
        if(response.getResponseBody() != null) {
            JSONObject jsonObj = new JSONObject(response.getResponseBody());
            if (!jsonObj.isNull("cards")) {
                cards = new LinkedList<CardTokenDto>();
                // The array is turned back into JSON text and parsed into CardTokenDto objects by
                // BCTokenJsonUtil.parseList, then copied into the new LinkedList.
                cards.addAll(BCTokenJsonUtil.parseList(CardTokenDto.class, jsonObj.getJSONArray("cards").toString()));
            }
            if (!jsonObj.isNull("new_card_url"))
                newCardUrl = jsonObj.getString("new_card_url");
            if (!jsonObj.isNull("webview_url"))
                webviewUrl = jsonObj.getString("webview_url");
            if (!jsonObj.isNull("new_webview_url"))
                newWebviewUrl = jsonObj.getString("new_webview_url");
            // optBoolean returns true when the key is missing, so an older payload without this
            // key still shows the default card.
            showDefaultCard = jsonObj.optBoolean("show_default_card", true);
            showCardSettingsIcon = jsonObj.optBoolean("show_card_settings_icon", true);
            if (!jsonObj.isNull("ui_sdk_config")) {
                // The value is read as a string and handed to BCUiSdkConfig.Companion.fromJson; a
                // null value leaves uiSdkConfig null.
                String uiSdkConfigObjectJson = jsonObj.getString("ui_sdk_config");
                uiSdkConfig = BCUiSdkConfig.Companion.fromJson(uiSdkConfigObjectJson);
            }
            // The flag is read from "enable_extended_custom_text_provider" and is off unless the
            // key is present and true.
            enableExtendedCustomText = jsonObj.optBoolean("enable_extended_custom_text_provider", false);
        }
    }

    protected final String getNewWebviewUrl() { return newWebviewUrl; }

    protected final LinkedList<CardTokenDto> getCards() {
        return cards;
    }

    protected final String getNewCardUrl() {
        return newCardUrl;
    }

    protected final String getWebviewUrl() {
        return webviewUrl;
    }

    protected final BCUiSdkConfig getUiSdkConfig() { return uiSdkConfig; }

    protected final boolean isExtendedCustomTextEnabled() { return enableExtendedCustomText; }

    protected final boolean isShowCardSettingsIcon() { return showCardSettingsIcon; }

    protected final boolean isShowDefaultCard() { return showDefaultCard; }

}
