/*
 * Stand-in for the Phoenix channels client (org.phoenixframework.channels, org.json variant) that the token SDK
 * ships repackaged under at.privatra.sdk.token.libraries; no registry serves it. Only the members the SDK calls.
 */
package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

import at.privatra.sdk.core.network.BCRestRequestCertificateSpec;

import org.json.JSONObject;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Phoenix socket over OkHttp's WebSocket, v1 JSON framing. Messages pushed before the socket is
 * open are buffered and sent on open; a heartbeat goes to topic "phoenix" every HEARTBEAT_MS. With a
 * certificate spec, TLS presents the client certificate and key from AndroidKeyStore and trusts the
 * server CAs stored there.
 */
public class Lib__Socket {
    private static final long HEARTBEAT_MS = 7000;
    private static final long RECONNECT_MS = 5000;
    private static final String CA_ALIAS = "at.privatra.sdk.token.BC_TOKEN_CA";

    private final String endpoint;
    private final OkHttpClient client;
    private final List<Lib__Channel> channels = new CopyOnWriteArrayList<>();
    private final List<Lib__IErrorCallback> errorCallbacks = new CopyOnWriteArrayList<>();
    private final List<Lib__ISocketOpenCallback> openCallbacks = new CopyOnWriteArrayList<>();
    private final List<String> sendBuffer = new ArrayList<>();
    private final AtomicInteger ref = new AtomicInteger();
    private boolean reconnectOnFailure = true;
    private WebSocket webSocket;
    private Timer timer;
    private volatile boolean connected;
    private volatile boolean closedByUser;

    public Lib__Socket(String endpoint, BCRestRequestCertificateSpec spec) throws IOException {
        this.endpoint = endpoint;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (spec != null) {
            try {
                X509TrustManager trustManager = createTrustManager();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(new KeyManager[]{createKeyManager(spec)}, new TrustManager[]{trustManager}, null);
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            } catch (GeneralSecurityException e) {
                throw new IOException("Failed to set up TLS for the socket.", e);
            }
        }
        this.client = builder.build();
    }

    public void reconectOnFailure(boolean reconnectOnFailure) {
        this.reconnectOnFailure = reconnectOnFailure;
    }

    public Lib__Socket onError(Lib__IErrorCallback callback) {
        errorCallbacks.add(callback);
        return this;
    }

    public Lib__Socket onOpen(Lib__ISocketOpenCallback callback) {
        openCallbacks.add(callback);
        return this;
    }

    /**
     * Unlike the library's connect, which first disconnects, this stub opens a new WebSocket and
     * leaves any earlier one open. The earlier socket's open, close and failure events are then
     * ignored because it is no longer the current socket, but its messages still reach the
     * channels.
     */
    public synchronized void connect() {
        closedByUser = false;
        webSocket = client.newWebSocket(new Request.Builder().url(endpoint).build(), new Listener());
    }

    public synchronized void disconnect() throws IOException {
        closedByUser = true;
        connected = false;
        stopTimer();
        if (webSocket != null) {
            webSocket.close(1000, null);
            webSocket = null;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public Lib__Channel chan(String topic, JSONObject payload) {
        Lib__Channel channel = new Lib__Channel(topic, payload, this);
        channels.add(channel);
        return channel;
    }

    public void removeAllChannels() {
        channels.clear();
    }

    String makeRef() {
        return String.valueOf(ref.incrementAndGet());
    }

    synchronized void send(Lib__Envelope envelope) {
        String text = envelope.toJson();
        if (connected && webSocket != null) {
            webSocket.send(text);
        } else {
            sendBuffer.add(text);
        }
    }

    private synchronized void opened(WebSocket socket) {
        if (socket != webSocket) {
            return;
        }
        connected = true;
        for (String text : sendBuffer) {
            socket.send(text);
        }
        sendBuffer.clear();
        stopTimer();
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                send(new Lib__Envelope("phoenix", "heartbeat", new JSONObject(), makeRef()));
            }
        }, HEARTBEAT_MS, HEARTBEAT_MS);
    }

    private synchronized boolean closed(WebSocket socket) {
        if (socket != webSocket) {
            return false;
        }
        connected = false;
        stopTimer();
        return true;
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private final class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            opened(socket);
            for (Lib__ISocketOpenCallback callback : openCallbacks) {
                callback.onOpen();
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                Lib__Envelope envelope = Lib__Envelope.fromJson(text);
                for (Lib__Channel channel : channels) {
                    if (channel.getTopic().equals(envelope.getTopic())) {
                        channel.trigger(envelope);
                    }
                }
            } catch (org.json.JSONException e) {
                // not a Phoenix message: ignored
            }
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            closed(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            if (!closed(socket) || closedByUser) {
                return;
            }
            for (Lib__IErrorCallback callback : errorCallbacks) {
                callback.onError(String.valueOf(t.getMessage()));
            }
            if (reconnectOnFailure) {
                new Timer(true).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!closedByUser) {
                            connect();
                        }
                    }
                }, RECONNECT_MS);
            }
        }
    }

    private static KeyStore androidKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    private static X509TrustManager createTrustManager() throws GeneralSecurityException, IOException {
        KeyStore source = androidKeyStore();
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        for (String alias : new String[]{CA_ALIAS, CA_ALIAS + "-Old"}) {
            Certificate certificate = source.getCertificate(alias);
            if (certificate != null) {
                trusted.setCertificateEntry(alias, certificate);
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("No X509TrustManager.");
    }

    private static KeyManager createKeyManager(BCRestRequestCertificateSpec spec) throws GeneralSecurityException, IOException {
        KeyStore keyStore = androidKeyStore();
        final PrivateKey privateKey = (PrivateKey) keyStore.getKey(spec.getClientCertificatePrivateKeyAlias(), null);
        final X509Certificate certificate = (X509Certificate) keyStore.getCertificate(spec.getClientCertificateAlias());
        return new X509ExtendedKeyManager() {
            @Override
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return new String[]{"client"};
            }

            @Override
            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                return "client";
            }

            @Override
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return null;
            }

            @Override
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return null;
            }

            @Override
            public X509Certificate[] getCertificateChain(String alias) {
                return certificate != null ? new X509Certificate[]{certificate} : null;
            }

            @Override
            public PrivateKey getPrivateKey(String alias) {
                return privateKey;
            }
        };
    }
}
