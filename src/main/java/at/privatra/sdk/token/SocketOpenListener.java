/*
 * When the socket opens, resets the owner's reconnect attempt counter to zero, but only if the
 * owner's socket reports itself connected.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__ISocketOpenCallback;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Socket;

final class SocketOpenListener implements Lib__ISocketOpenCallback {

    final TokenWebSocketManagerImpl owner;

    SocketOpenListener(TokenWebSocketManagerImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onOpen() {
        Lib__Socket socket = owner.getSocket();

        // A null or not yet connected socket leaves the counter unchanged, so earlier attempts
        // still count.
        if (socket != null && socket.isConnected()) {
            BCLog.d("BCTokenWebSocketManager", "WebSocket - connected, reset retry counter");
            owner.setReconnectAttempts(0); // connected, reset retry counter
        }
    }
}
