/*
 * Immutable snapshot of one wallet card from the server. It holds display data (names, colours,
 * logo and web URLs), the card state, an optional spending limit and overlay, and identifiers. The
 * constructor sets everything and getters read it; isActive derives from the state alone.
 */
package at.privatra.sdk.token;

/**
 * A card of the wallet. The API's card id is the reference; the server's id is id.
 */
public class BCCard {

    private final String id;
    /**
     * Key that other code uses to match a card; for example, sortByCards orders menu sections by
     * comparing their ids with it.
     */
    private final String reference;
    private final BCCardState state;
    private final String country;
    private final String bankName;
    private final String logoUrl;
    private final String backgroundColor;
    private final String displayName;
    private final String logoHeaderUrl;
    private final String webviewUrl;
    private final long timestamp;
    private final String portalUrl;
    private final String cardSwitchParameter;
    private final String contractId;
    private final BCLimit limit;
    private final BCOverlay overlay;
    private final String barcodeColor;
    /**
     * Boxed Boolean, so null stays distinct from false and callers must check it before unboxing.
     */
    private final Boolean showLogo;

    /**
     * Arguments are stored as given, without validation or copying. A null state is allowed and
     * makes isActive return false.
     */
    public BCCard(String id, String reference, BCCardState state, String country, String bankName, String logoUrl, String backgroundColor, boolean featuresEnabled, String displayName, String logoHeaderUrl, String webviewUrl, long timestamp, String portalUrl, String cardSwitchParameter, String contractId, BCLimit limit, BCOverlay overlay, String barcodeColor, Boolean showLogo) {
        this.id = id;
        this.reference = reference;
        this.state = state;
        this.country = country;
        this.bankName = bankName;
        this.logoUrl = logoUrl;
        this.backgroundColor = backgroundColor;
        this.displayName = displayName;
        this.logoHeaderUrl = logoHeaderUrl;
        this.webviewUrl = webviewUrl;
        this.timestamp = timestamp;
        this.portalUrl = portalUrl;
        this.cardSwitchParameter = cardSwitchParameter;
        this.contractId = contractId;
        this.limit = limit;
        this.overlay = overlay;
        this.barcodeColor = barcodeColor;
        this.showLogo = showLogo;
    }

    public String getId() {
        return id;
    }

    public String getReference() {
        return reference;
    }

    public BCCardState getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getBankName() {
        return bankName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLogoHeaderUrl() {
        return logoHeaderUrl;
    }

    public String getWebviewUrl() {
        return webviewUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPortalUrl() {
        return portalUrl;
    }

    public String getCardSwitchParameter() {
        return cardSwitchParameter;
    }

    public String getContractId() {
        return contractId;
    }

    public BCLimit getLimit() {
        return limit;
    }

    public BCOverlay getOverlay() {
        return overlay;
    }

    public String getBarcodeColor() {
        return barcodeColor;
    }

    public Boolean getShowLogo() {
        return showLogo;
    }

    /**
     * @return true for the states that get barcodes (ACTIVE and PREVIEW)
     */
    public boolean isActive() {
        // Comparing with == also handles a null state, which yields false, as SUSPENDED,
        // ONBOARDING and DELETED do.
        return state == BCCardState.ACTIVE || state == BCCardState.PREVIEW;
    }
}
