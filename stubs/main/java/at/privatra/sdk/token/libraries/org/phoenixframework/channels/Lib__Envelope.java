/*
 * Stand-in for the Phoenix channels client (org.phoenixframework.channels, org.json variant) that the token SDK
 * ships repackaged under at.privatra.sdk.token.libraries; no registry serves it. Only the members the SDK calls.
 */
package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

import org.json.JSONObject;

/**
 * One message of the v1 JSON wire format: {"topic", "event", "payload", "ref"}.
 */
public class Lib__Envelope {
    private final String topic;
    private final String event;
    private final JSONObject payload;
    private final String ref;

    public Lib__Envelope(String topic, String event, JSONObject payload, String ref) {
        this.topic = topic;
        this.event = event;
        this.payload = payload;
        this.ref = ref;
    }

    static Lib__Envelope fromJson(String text) throws org.json.JSONException {
        JSONObject json = new JSONObject(text);
        JSONObject payload = json.optJSONObject("payload");
        return new Lib__Envelope(json.optString("topic"), json.optString("event"), payload != null ? payload : new JSONObject(),
                json.isNull("ref") ? null : json.optString("ref"));
    }

    String toJson() {
        try {
            return new JSONObject().put("topic", topic).put("event", event).put("payload", payload)
                    .put("ref", ref == null ? JSONObject.NULL : ref).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTopic() {
        return topic;
    }

    public String getEvent() {
        return event;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public String getRef() {
        return ref;
    }
}
