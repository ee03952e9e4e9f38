/*
 * Answers every ping message by pushing a "pong" event with the same payload on the owner's
 * current channel. A missing channel or a push failure only means no reply is sent.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Channel;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

import java.io.IOException;

final class PingListener implements Lib__IMessageCallback {

    final TokenWebSocketManagerImpl owner;

    PingListener(TokenWebSocketManagerImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onMessage(Lib__Envelope envelope) {
        try {
            BCLog.d("BCTokenWebSocketManager", "WebSocket - on ping: " + envelope.getPayload().toString());

            // The channel is read from the owner on each ping, so a replaced channel is picked up.
            // When it is null, the ping goes unanswered.
            Lib__Channel channel = owner.getChannel();
            if (channel != null) {
                channel.push("pong", envelope.getPayload());
            }
        } catch (IOException ex) {
            // A failed push is only logged; the pong is not retried.
            BCLog.e("BCTokenWebSocketManager", ex.getMessage());
        }
    }

}
