/*
 * Stand-in for the Phoenix channels client (org.phoenixframework.channels, org.json variant) that the token SDK
 * ships repackaged under at.privatra.sdk.token.libraries; no registry serves it. Only the members the SDK calls.
 */
package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A message sent on a channel; its reply (phx_reply with the same ref) goes to the callbacks of the
 * reply's status, with the reply's response as payload.
 */
public class Lib__Push {
    private final String ref;
    private final Map<String, List<Lib__IMessageCallback>> callbacks = new LinkedHashMap<>();

    Lib__Push(String ref) {
        this.ref = ref;
    }

    String getRef() {
        return ref;
    }

    public synchronized Lib__Push receive(String status, Lib__IMessageCallback callback) {
        List<Lib__IMessageCallback> list = callbacks.get(status);
        if (list == null) {
            list = new ArrayList<>();
            callbacks.put(status, list);
        }
        list.add(callback);
        return this;
    }

    void reply(Lib__Envelope reply) {
        String status = reply.getPayload().optString("status");
        org.json.JSONObject response = reply.getPayload().optJSONObject("response");
        Lib__Envelope envelope = new Lib__Envelope(reply.getTopic(), reply.getEvent(), response != null ? response : new org.json.JSONObject(), ref);
        List<Lib__IMessageCallback> list;
        synchronized (this) {
            list = callbacks.containsKey(status) ? new ArrayList<>(callbacks.get(status)) : new ArrayList<>();
        }
        for (Lib__IMessageCallback callback : list) {
            callback.onMessage(envelope);
        }
    }
}
