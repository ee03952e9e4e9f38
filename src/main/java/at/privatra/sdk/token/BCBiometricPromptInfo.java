/*
 * Immutable bundle of the four strings shown on a biometric prompt: title, subtitle, description
 * and the cancel button label. Each is stored as given, null included.
 */
package at.privatra.sdk.token;

/**
 * Texts of the biometric prompt.
 */
public class BCBiometricPromptInfo {

    private final String title;
    private final String subtitle;
    private final String description;
    private final String cancelButtonText;

    public BCBiometricPromptInfo(String title, String subtitle, String description, String cancelButtonText) {
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.cancelButtonText = cancelButtonText;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getCancelButtonText() {
        return cancelButtonText;
    }
}
