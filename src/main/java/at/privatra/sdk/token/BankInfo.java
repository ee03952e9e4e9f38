/*
 * Holds a bank's identity and display data read from a JSON object and writes it back as JSON. The
 * constructor runs handle, which copies a key only when it is present and not JSON null. Absent
 * keys leave their fields null, and a later handle call keeps earlier values for keys it lacks.
 * toJson emits all seven keys in a fixed order through BCTokenJsonUtil, and toString returns the
 * same text.
 */
package at.privatra.sdk.token;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class BankInfo extends MessageHandler {
    private String backgroundColor;
    private String bic;
    private String blz;
    private String country;
    private String logoHeaderUrl;
    private String logoUrl;
    private String name;

    @Override // at.privatra.sdk.token.MessageHandler
    final void handle(JSONObject json) throws JSONException {
        // A null object is accepted and changes nothing, so the constructor can build an instance
        // with every field null.
        if (json != null) {
            // isNull is true for a missing key and for an explicit JSON null, so in both cases the
            // field keeps its current value instead of being overwritten.
            if (!json.isNull("country")) {
                this.country = json.getString("country");
            }
            if (!json.isNull("name")) {
                this.name = json.getString("name");
            }
            if (!json.isNull("bic")) {
                this.bic = json.getString("bic");
            }
            if (!json.isNull("blz")) {
                this.blz = json.getString("blz");
            }
            if (!json.isNull("logo_url")) {
                this.logoUrl = json.getString("logo_url");
            }
            if (!json.isNull("logo_header_url")) {
                this.logoHeaderUrl = json.getString("logo_header_url");
            }
            if (!json.isNull("background_color")) {
                this.backgroundColor = json.getString("background_color");
            }
        }
    }

    protected final String getBackgroundColor() {
        return this.backgroundColor;
    }

    protected final String getCountry() {
        return this.country;
    }

    protected final String getLogoHeaderUrl() {
        return this.logoHeaderUrl;
    }

    protected final String getLogoUrl() {
        return this.logoUrl;
    }

    protected final String getName() {
        return this.name;
    }

    @Override // at.privatra.sdk.token.MessageHandler
    final String toJson() {
        // LinkedHashMap keeps insertion order, so the output lists keys in the order they are put
        // below, and entries are added even for fields that are still null.
        LinkedHashMap<String, BCTokenJsonUtil.BCJsonEntry> map = new LinkedHashMap<>();
        map.put("country", new BCTokenJsonUtil.BCJsonEntry(this.country));
        map.put("name", new BCTokenJsonUtil.BCJsonEntry(this.name));
        map.put("bic", new BCTokenJsonUtil.BCJsonEntry(this.bic));
        map.put("blz", new BCTokenJsonUtil.BCJsonEntry(this.blz));
        map.put("logo_url", new BCTokenJsonUtil.BCJsonEntry(this.logoUrl));
        map.put("logo_header_url", new BCTokenJsonUtil.BCJsonEntry(this.logoHeaderUrl));
        map.put("background_color", new BCTokenJsonUtil.BCJsonEntry(this.backgroundColor));
        return BCTokenJsonUtil.toJson(map);
    }

    @Override
    public final String toString() {
        return toJson();
    }

    protected BankInfo(JSONObject json) throws JSONException {
        handle(json);
    }
}
