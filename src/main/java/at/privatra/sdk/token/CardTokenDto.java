/*
 * Holds one card token's data and converts it between JSON and the public BCCard value. handle
 * reads a JSON object field by field into the private fields. toJson writes those fields back as
 * JSON text through BCTokenJsonUtil, and toBCCard builds the BCCard. copyFrom overwrites most
 * fields from another instance, but portalUrl, offlineBarcodes and usedTokens keep their current
 * values.
 */
package at.privatra.sdk.token;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card token data, parsed from JSON by handle and written back to JSON text by toJson.
 */
final class CardTokenDto extends MessageHandler {
    private String id;
    private String reference;
    private String state;
    private String webviewUrl;
    private String displayName;
    private BankInfo bank;
    private FeatureSet features;
    /**
     * Stays null until the JSON supplies "offline_barcodes" or setOfflineBarcodes is called; while
     * it is null, toJson leaves the key out.
     */
    private LinkedList<BarcodeToken> offlineBarcodes;
    private LinkedList<TimestampedToken> usedTokens;
    /**
     * Is 0 when the JSON lacks the key. Unlike the nullable fields, it is always written by
     * toJson.
     */
    private long timestamp;
    private String portalUrl;
    private String cardSwitchParameter;
    private String contractId;
    private BCTokenDtoLimit limit;
    private BCTokenDtoOverlay overlay;
    private String barcodeColor;
    /**
     * Boxed, so toJson can tell an unset value from false. After handle it is never null.
     */
    private Boolean showPrivatraLogo;

    /**
     * Creates an empty instance: the references are null, timestamp is 0 and showPrivatraLogo is
     * null until handle or copyFrom fills them.
     */
    protected CardTokenDto() {
    }

    /**
     * Parses data at once; JSON and token parse errors propagate to the caller.
     */
    protected CardTokenDto(JSONObject data) throws JSONException, TokenParseException {
        this.handle(data);
    }

    @Override
    final void handle(JSONObject data) throws JSONException, TokenParseException {
        if (!data.isNull("id")) {
            this.id = data.getString("id");
        }

        if (!data.isNull("reference")) {
            this.reference = data.getString("reference");
        }

        if (!data.isNull("state")) {
            this.state = data.getString("state");
        }

        if (!data.isNull("webview_url")) {
            this.webviewUrl = data.getString("webview_url");
        }

        if (!data.isNull("display_name")) {
            this.displayName = data.getString("display_name");
        }

        if (!data.isNull("timestamp")) {
            this.timestamp = data.getLong("timestamp");
        }

        if (!data.isNull("bank")) {
            this.bank = new BankInfo(data.getJSONObject("bank"));
        }

        if (!data.isNull("features")) {
            JSONObject featuresJson = data.getJSONObject("features");
            this.features = new FeatureSet(featuresJson);
        }

        // The array is turned back into text and reparsed into BarcodeToken objects by
        // BCTokenJsonUtil. The list is replaced, not appended to.
        if (!data.isNull("offline_barcodes")) {
            this.offlineBarcodes = new LinkedList<BarcodeToken>();
            String tokens = data.getJSONArray("offline_barcodes").toString();
            this.offlineBarcodes.addAll(BCTokenJsonUtil.listFromJson(BarcodeToken.class, tokens));
        }

        if (!data.isNull("used_tokens")) {
            this.usedTokens = new LinkedList<TimestampedToken>();
            String tokens = data.getJSONArray("used_tokens").toString();
            this.usedTokens.addAll(BCTokenJsonUtil.listFromJson(TimestampedToken.class, tokens));
        }

        if (!data.isNull("portal_url")) {
            this.portalUrl = data.getString("portal_url");
        }

        if (!data.isNull("card_switch_parameter")) {
            this.cardSwitchParameter = data.getString("card_switch_parameter");
        }

        if (!data.isNull("contract_id")) {
            this.contractId = data.getString("contract_id");
        }

        if (!data.isNull("limit")) {
            // optString returns the nested value's JSON text, and fromJson parses that text;
            // overlay below is handled the same way.
            this.limit = BCTokenDtoLimit.Companion.fromJson(data.optString("limit", null));
        }

        if (!data.isNull("overlay")) {
            this.overlay = BCTokenDtoOverlay.Companion.fromJson(data.optString("overlay", null));
        }

        if (!data.isNull("barcode_color")) {
            this.barcodeColor = data.getString("barcode_color");
        }

        // An absent or null key defaults to true, so {} yields showPrivatraLogo = true. This is
        // the only field that handle resets when its key is missing.
        if (!data.isNull("show_privatra_logo")) {
            this.showPrivatraLogo = data.getBoolean("show_privatra_logo");
        } else {
            this.showPrivatraLogo = true;
        }
    }

    @Override
    final String toJson() {
        LinkedHashMap<String, BCTokenJsonUtil.BCJsonEntry> entries = new LinkedHashMap<String, BCTokenJsonUtil.BCJsonEntry>();
        entries.put("id", new BCTokenJsonUtil.BCJsonEntry(this.id));
        entries.put("reference", new BCTokenJsonUtil.BCJsonEntry(this.reference));
        entries.put("state", new BCTokenJsonUtil.BCJsonEntry(this.state));
        entries.put("webview_url", new BCTokenJsonUtil.BCJsonEntry(this.webviewUrl));
        entries.put("display_name", new BCTokenJsonUtil.BCJsonEntry(this.displayName));
        entries.put("timestamp", new BCTokenJsonUtil.BCJsonEntry(this.timestamp + ""));
        if (this.bank != null) {
            entries.put("bank", new BCTokenJsonUtil.BCJsonEntry(this.bank.toJson(), true));
        }

        if (this.features != null) {
            entries.put("features", new BCTokenJsonUtil.BCJsonEntry(this.features.toJson(), true));
        }

        if (this.offlineBarcodes != null) {
            entries.put("offline_barcodes", new BCTokenJsonUtil.BCJsonEntry(BCTokenJsonUtil.listToJson(this.offlineBarcodes), true));
        }

        if (this.usedTokens != null) {
            entries.put("used_tokens", new BCTokenJsonUtil.BCJsonEntry(BCTokenJsonUtil.listToJson(this.usedTokens), true));
        }

        if (this.portalUrl != null) {
            entries.put("portal_url", new BCTokenJsonUtil.BCJsonEntry(this.portalUrl));
        }

        if (this.cardSwitchParameter != null) {
            entries.put("card_switch_parameter", new BCTokenJsonUtil.BCJsonEntry(this.cardSwitchParameter));
        }

        if (this.contractId != null) {
            entries.put("contract_id", new BCTokenJsonUtil.BCJsonEntry(this.contractId));
        }

        if (this.limit != null) {
            entries.put("limit", new BCTokenJsonUtil.BCJsonEntry(this.limit.toJson(), true));
        }

        if (this.overlay != null) {
            entries.put("overlay", new BCTokenJsonUtil.BCJsonEntry(this.overlay.toJson(), true));
        }

        if (this.barcodeColor != null) {
            entries.put("barcode_color", new BCTokenJsonUtil.BCJsonEntry(this.barcodeColor));
        }

        if (this.showPrivatraLogo != null) {
            // The Boolean is written as the text "true" or "false".
            entries.put("show_privatra_logo", new BCTokenJsonUtil.BCJsonEntry(this.showPrivatraLogo + ""));
        }

        return BCTokenJsonUtil.toJson(entries);
    }

    protected final void setPortalUrl(String portalUrl) {
        this.portalUrl = portalUrl;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show through
     * getOfflineBarcodes and toJson.
     */
    protected final void setOfflineBarcodes(LinkedList<BarcodeToken> offlineBarcodes) {
        this.offlineBarcodes = offlineBarcodes;
    }

    protected final String getId() {
        return this.id;
    }

    protected final void setUsedTokens(LinkedList<TimestampedToken> usedTokens) {
        this.usedTokens = usedTokens;
    }

    protected final LinkedList<BarcodeToken> getOfflineBarcodes() {
        return this.offlineBarcodes;
    }

    protected final String getReference() {
        return this.reference;
    }

    protected final String getState() {
        return this.state;
    }

    /**
     * Returns the same JSON text as toJson.
     */
    public final String toString() {
        return this.toJson();
    }

    protected final BCCard toBCCard() {
        // Every bank-derived argument becomes null when bank is absent. The features flag is false
        // when features is absent. limit and overlay are mapped only when present.
        return new BCCard(this.id, this.reference, BCCardState.valueOf(this.state), this.bank != null ? this.bank.getCountry() : null, this.bank != null ? this.bank.getName() : null, this.bank != null ? this.bank.getLogoUrl() : null, this.bank != null ? this.bank.getBackgroundColor() : null, this.features != null && this.features.isEnabled(), this.displayName, this.bank != null ? this.bank.getLogoHeaderUrl() : null, this.webviewUrl, this.timestamp, this.portalUrl, this.cardSwitchParameter, this.contractId, this.limit != null ? BCTokenRestMappingKt.toBCLimit(this.limit) : null, this.overlay != null ? BCTokenRestMappingKt.toBCOverlay(this.overlay) : null, this.barcodeColor, this.showPrivatraLogo);
    }

    /**
     * Values are shared, not cloned: bank, features, limit and overlay end up referring to the
     * same objects as in other. portalUrl, offlineBarcodes and usedTokens are not touched.
     */
    protected final void copyFrom(CardTokenDto other) {
        this.id = other.id;
        this.reference = other.reference;
        this.state = other.state;
        this.webviewUrl = other.webviewUrl;
        this.displayName = other.displayName;
        this.bank = other.bank;
        this.features = other.features;
        this.timestamp = other.timestamp;
        this.cardSwitchParameter = other.cardSwitchParameter;
        this.contractId = other.contractId;
        this.limit = other.limit;
        this.overlay = other.overlay;
        this.barcodeColor = other.barcodeColor;
        this.showPrivatraLogo = other.showPrivatraLogo;
    }

    protected final LinkedList<TimestampedToken> getUsedTokens() {
        return this.usedTokens;
    }
}
