/*
 * Stand-in for the Phoenix channels client (org.phoenixframework.channels, org.json variant) that the token SDK
 * ships repackaged under at.privatra.sdk.token.libraries; no registry serves it. Only the members the SDK calls.
 */
package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A topic on the socket: joined with a payload, with callbacks bound to event names.
 */
public class Lib__Channel {
    private final String topic;
    private final JSONObject joinPayload;
    private final Lib__Socket socket;
    private final Map<String, List<Lib__IMessageCallback>> bindings = new ConcurrentHashMap<>();
    private final Map<String, Lib__Push> pushes = new ConcurrentHashMap<>();

    Lib__Channel(String topic, JSONObject joinPayload, Lib__Socket socket) {
        this.topic = topic;
        this.joinPayload = joinPayload != null ? joinPayload : new JSONObject();
        this.socket = socket;
    }

    String getTopic() {
        return topic;
    }

    public Lib__Channel on(String event, Lib__IMessageCallback callback) {
        List<Lib__IMessageCallback> list = bindings.get(event);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            bindings.put(event, list);
        }
        list.add(callback);
        return this;
    }

    /**
     * This stub sends phx_join on every call and never rejects a second join, while the Phoenix
     * client throws IllegalStateException when join is invoked more than once on the same channel.
     */
    public Lib__Push join() {
        return send("phx_join", joinPayload);
    }

    public Lib__Push leave() {
        return send("phx_leave", new JSONObject());
    }

    public Lib__Push push(String event, JSONObject payload) throws IOException {
        return send(event, payload);
    }

    private Lib__Push send(String event, JSONObject payload) {
        Lib__Push push = new Lib__Push(socket.makeRef());
        pushes.put(push.getRef(), push);
        socket.send(new Lib__Envelope(topic, event, payload, push.getRef()));
        return push;
    }

    void trigger(Lib__Envelope envelope) {
        if ("phx_reply".equals(envelope.getEvent())) {
            Lib__Push push = envelope.getRef() != null ? pushes.remove(envelope.getRef()) : null;
            if (push != null) {
                push.reply(envelope);
            }
            return;
        }
        List<Lib__IMessageCallback> list = bindings.get(envelope.getEvent());
        if (list != null) {
            for (Lib__IMessageCallback callback : list) {
                callback.onMessage(envelope);
            }
        }
    }
}
