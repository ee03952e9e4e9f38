/*
 * Replays events delivered in a cached-events socket message. The payload's "events" array is
 * first reordered by sortByMetaDataId. Each entry is a two-element array of a type name and a JSON
 * object, and it is routed to the matching handle method on the owning manager.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

import org.json.JSONArray;
import org.json.JSONException;

final class CachedEventsCallback implements Lib__IMessageCallback {
    /**
     * Manager whose handle methods receive each routed event; it is set once by the constructor.
     */
    final TokenWebSocketManagerImpl owner;

    @Override
    public final void onMessage(Lib__Envelope envelope) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - on cached events: " + envelope.getPayload().toString());

        try {
            JSONArray events = envelope.getPayload().getJSONArray("events");
            if (events != null) {
                // Sorting first means the handlers run in metadata-id order rather than in the
                // order the server listed the events.
                JSONArray sortedEvents = BCTokenWebSocketMappingKt.sortByMetaDataId(events);

                for (int index = 0; index < sortedEvents.length(); index++) {
                    JSONArray event = sortedEvents.getJSONArray(index);
                    // Entries with fewer than two elements have no payload object and are skipped.
                    if (event.length() > 1) {
                        String eventType = event.getString(0);
                        // Types are matched exactly. An unlisted type, such as "refund", falls
                        // through every branch and is ignored. "order" goes to handleApprove and
                        // "message" goes to handleLoyaltyNotification.
                        if (eventType.compareTo("charge") == 0) {
                            owner.handleCharge(event.getJSONObject(1));
                        } else if (eventType.compareTo("order") == 0) {
                            owner.handleApprove(event.getJSONObject(1));
                        } else if (eventType.compareTo("notification") == 0) {
                            owner.handleNotification(event.getJSONObject(1));
                        } else if (eventType.compareTo("message") == 0) {
                            owner.handleLoyaltyNotification(event.getJSONObject(1));
                        } else if (eventType.compareTo("token_burned") == 0) {
                            owner.handleTokenBurned(event.getJSONObject(1));
                        } else if (eventType.compareTo("merchant_token_update") == 0) {
                            owner.handleMerchantTokenUpdate(event.getJSONObject(1));
                        } else if (eventType.compareTo("signature") == 0) {
                            owner.handleSignatureRequest(event.getJSONObject(1));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException from any step ends the loop, so events after the failing one are not
            // handled. A missing "events" key or a payload that is not an object will throw here.
            // Only a fixed message is logged.
            BCLog.e("BCTokenWebSocketManager", "WebSocket - Failed to handle notifications");
        }
    }

    CachedEventsCallback(TokenWebSocketManagerImpl owner) {
        this.owner = owner;
    }
}
