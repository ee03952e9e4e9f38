/*
 * Immutable holder of a retailer's background color, logo URL and display name, delivered through
 * getRetailerDetail.
 */
package at.privatra.sdk.token;

/**
 * Display data of a retailer (app-switch host).
 */
public class BCRetailer {

    /**
     * Kept as text; no color format is parsed or checked here.
     */
    private final String backgroundColor;
    private final String logoUrl;
    private final String displayName;

    public BCRetailer(String backgroundColor, String logoUrl, String displayName) {
        this.backgroundColor = backgroundColor;
        this.logoUrl = logoUrl;
        this.displayName = displayName;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getDisplayName() {
        return displayName;
    }
}
