/*
 * Each constant carries a fixed path segment, which getPortalDeepLink returns unchanged.
 */
package at.privatra.sdk.token;

/**
 * Target page of the card portal; the value is the path segment after "portal/".
 */
public enum BCPortalDeepLink {
    NONE(""),
    LIMITS("limits"),
    TRANSACTIONS("transactions"),
    SETTINGS("settings");

    /**
     * Final per constant. requestPortalUrlForCard takes a constant, never a raw string.
     */
    private final String portalDeepLink;

    BCPortalDeepLink(String portalDeepLink) {
        this.portalDeepLink = portalDeepLink;
    }

    public String getPortalDeepLink() {
        return portalDeepLink;
    }
}
