/*
 * Holds one card overlay's kind, title and message, fixed in the constructor. Nothing is checked,
 * so any of them may be null.
 */
package at.privatra.sdk.token;

/**
 * Overlay shown on a card.
 */
public class BCOverlay {

    private final BCOverlayType type;
    private final String title;
    private final String message;

    public BCOverlay(BCOverlayType type, String title, String message) {
        this.type = type;
        this.title = title;
        this.message = message;
    }

    public BCOverlayType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
