/*
 * Wraps the pushed JSON object. Expiry and read count are read once at construction, and title and
 * body are read on each call.
 */
package at.privatra.sdk.token;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A loyalty notification pushed by the server, with the count of times it has been read.
 */
public class BCLoyaltyNotification {
    private final JSONObject json;
    private final long validUntil;
    private int fetched;

    public BCLoyaltyNotification(JSONObject json) throws JSONException {
        this.json = json;
        // Zero or negative also means no expiry. With 1000, the notification expires once the
        // clock passes 1000 ms.
        this.validUntil = json.optLong("valid_until", 0);
        // Starts from the JSON's fetched value, or 0 when the key is absent.
        this.fetched = json.optInt("fetched", 0);
    }

    /**
     * @return true once valid_until (ms since the epoch) has passed; a notification without it
     * never expires
     */
    public boolean isExpired() {
        return validUntil > 0 && new Date().getTime() > validUntil;
    }

    public void incrementFechted() {
        // Counts only in memory; the wrapped JSON keeps its original fetched value.
        fetched++;
    }

    public int getFetchedEntries() {
        return fetched;
    }

    public String getTitle() {
        return json.optString("title", null);
    }

    public String getBody() {
        return json.optString("body", null);
    }
}
