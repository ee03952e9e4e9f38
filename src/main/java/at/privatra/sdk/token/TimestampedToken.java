/*
 * Holds a token string with its timestamp and converts both to and from JSON through the
 * MessageHandler hooks; the timestamp is written and parsed in the short UTC date format, so both
 * directions use the same text form.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCDateTimeUtil;

import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class TimestampedToken extends MessageHandler {

    private String token;
    private Date timestamp;

    protected TimestampedToken() {
    }

    @Override
    final String toJson() {
        // LinkedHashMap keeps insertion order, so the token entry is serialized before the
        // timestamp.
        LinkedHashMap<String, BCTokenJsonUtil.BCJsonEntry> elems =
                new LinkedHashMap<String, BCTokenJsonUtil.BCJsonEntry>();
        elems.put("", new BCTokenJsonUtil.BCJsonEntry(token));
        elems.put("timestamp", new BCTokenJsonUtil.BCJsonEntry(BCDateTimeUtil.dateToString(
                timestamp, BCDateTimeUtil.DATE_FORMAT_SHORT_UTC)));
        return BCTokenJsonUtil.toJson(elems);
    }

    @Override
    final void handle(JSONObject jsonObj) throws JSONException {
        // Absent or JSON-null fields leave the current value untouched rather than clearing it.
        if (!jsonObj.isNull("")) {
            token = jsonObj.getString("");
        }
        if (!jsonObj.isNull("timestamp")) {
            timestamp = BCDateTimeUtil.dateFromString(jsonObj.getString(
                    "timestamp"), BCDateTimeUtil.DATE_FORMAT_SHORT_UTC);
        }
    }

    protected TimestampedToken(String token, Date timestamp) {
        this.token = token;
        this.timestamp = timestamp;
    }

    @Override
    public final String toString() {
        return toJson();
    }
}
