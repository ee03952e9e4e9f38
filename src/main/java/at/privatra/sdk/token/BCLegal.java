/*
 * Holds one version of the legal texts and converts it to and from JSON. BCLegalRepository
 * compares the version to decide whether the user still has to accept the texts.
 */
package at.privatra.sdk.token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Legal texts the user has to accept: a version, texts and the privacy URL.
 */
public class BCLegal {
    private final int version;
    private final String title;
    private final String text;
    private final String privacyUrl;

    public BCLegal(int version, String title, String text, String privacyUrl) {
        this.version = version;
        this.title = title;
        this.text = text;
        this.privacyUrl = privacyUrl;
    }

    public static BCLegal fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // version is required, and getInt throws JSONException when it is absent. The text fields
        // fall back to null, so missing keys stay null.
        return new BCLegal(o.getInt("version"), o.optString("title", null), o.optString("text", null), o.optString("privacy_url", null));
    }

    public String toJson() {
        try {
            // put with a null value removes the key, so null texts are left out and fromJson reads
            // them back as null.
            return new JSONObject().put("version", version).put("title", title).put("text", text).put("privacy_url", privacyUrl).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }
}
