/*
 * Keeps one channel-library socket and channel, opened in a background task from a URL that
 * carries the stored access token and language. The channel topic is read from that token.
 * Incoming channel events are routed by listener classes back to the handle methods here. Each
 * notification handler records the notification id in the session state, parses fields, notifies
 * the payment callback and pushes an acknowledgement. Signature requests are answered with a
 * payload signed by an AndroidKeyStore key. The socket and channel fields are shared by the
 * background tasks, the handlers and the push helpers, and every push is skipped while the channel
 * is null.
 */
package at.privatra.sdk.token;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestRequestCertificateSpec;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Channel;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Socket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages socket connection.
 */
final class TokenWebSocketManagerImpl implements BCTokenWebSocketManager {

    private static final String LOG_TAG = "BCTokenWebSocketManager";

    private final Context context;
    private final BCTokenManager.Environment environment;
    private final BCDomain domain;
    private final TokenSessionState notificationStore;
    private final BCTokenWebSocketPaymentCallback paymentCallback;

    private final String stagingEndpoint;
    /**
     * Static, so one counter is shared by every instance; connect resets it to zero and
     * setReconnectAttempts overwrites it.
     */
    static int reconnectAttempts = 0;
    /**
     * Null until setClientCertificateSpec is called; it is passed to each new socket, and
     * signWithPrivateKey reads the private key alias from it.
     */
    private BCRestRequestCertificateSpec clientCertificateSpec;

    /**
     * Written by the connect and disconnect background tasks and null while disconnected;
     * isConnected checks it.
     */
    private Lib__Socket socket;
    private Lib__Channel channel;

    /**
     * Sent as the locale query parameter when the socket URL is built, so a change only applies to
     * the next connection.
     */
    private BCLanguage language = BCLanguage.DE;

    /**
     * Success reply to a signature request on the "signed_tx" event; pushSignedTxNotFound sends
     * the error form on the same event.
     */
    private void pushSignedTx(String bcTxId, String signature, long timestamp) throws JSONException, IOException {
        JSONObject signatureObj = new JSONObject();
        signatureObj.put("bc_tx_id", bcTxId);
        signatureObj.put("signature", signature);
        signatureObj.put("result", "ok");
        signatureObj.put("timestamp", timestamp);
        if (channel != null)
            channel.push("signed_tx", signatureObj);
    }
    /**
     * A message without "meta" is ignored entirely, with no id update, callback or
     * acknowledgement. The last notification id is stored before the remaining fields are read. If
     * a later getString or getInt throws, the id is still recorded but no acknowledgement is sent.
     */
    void handleApprove(JSONObject message) {
        try {
            if (!message.isNull("meta")) {
                long notificationId = message.getJSONObject("meta").getLong("id");
                BCLog.d(LOG_TAG, "WebSocket - notification id: " + notificationId);
                notificationStore.updateLastNotificationId(notificationId);

                boolean tipsAllowed = message.optBoolean("accept_tips", false);
                int amount = message.getInt("amount");
                String currency = message.getString("currency");
                String currencySymbol = message.getString("currency_symbol");
                String merchantName = message.getString("merchant_name");
                // The value is discarded, but getString throws when "order_id" is missing, which
                // aborts the handler before the callback and the acknowledgement.
                message.getString("order_id");
                String code = message.getString("code");

                String cardId = message.getString("card_id");
                // A missing "transaction_type" falls back to the UNKNOWN constant's name.
                String transactionTypeString = message.optString("transaction_type", BCTransactionType.UNKNOWN.name());
                int[] tipHints = null;
                // Each element is read as an int, so [5, 10, 15] becomes {5, 10, 15}. A missing or
                // null "tip_hints" leaves tipHints null in the TokenRequest.
                if (!message.isNull("tip_hints")) {
                    JSONArray tip_hints_array = message.getJSONArray("tip_hints");
                    if (tip_hints_array != null) {
                        tipHints = new int[tip_hints_array.length()];
                        for(int i = 0; i < tip_hints_array.length(); i++)
                            tipHints[i] = tip_hints_array.getInt(i);
                    }
                }

                // The callback needs a non-empty code, a non-negative id and a callback; when any
                // of these is missing, only the acknowledgement below is sent.
                if (!TextUtils.isEmpty(code) && notificationId >= 0 && paymentCallback != null) {
                    BCTransactionType transactionType = BCTransactionType.UNKNOWN;
                    try {
                        // The name is upper-cased before lookup; a name with no matching
                        // BCTransactionType constant keeps UNKNOWN instead of failing the handler.
                        transactionType = BCTransactionType.valueOf(transactionTypeString.toUpperCase());
                    } catch (IllegalArgumentException ignore) {}
                    paymentCallback.onRequestPaymentConfirmation(cardId, notificationId, new TokenRequest(code, amount, currency, currencySymbol, merchantName, tipsAllowed, tipHints), transactionType);
                }
                // The acknowledgement is sent whether or not the callback ran.
                sendNotificationAck(notificationId);
            }
        } catch (BCTokenException | JSONException | IOException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle approve");
        }
    }
    /**
     * "status" is matched exactly and case-sensitively. "success" goes to onPaymentDidSucceed and
     * "failure" goes to onPaymentDidFail. Any other status is only acknowledged.
     */
    void handleCharge(JSONObject message) {
        try {
            if (!message.isNull("meta")) {
                long notificationId = message.getJSONObject("meta").getLong("id");
                BCLog.d(LOG_TAG, "WebSocket - notification id: " + notificationId);
                notificationStore.updateLastNotificationId(notificationId);
                String status = message.getString("status");
                int amount = message.getInt("amount");
                String currency = message.getString("currency");
                String currencySymbol = message.getString("currency_symbol");
                String merchantName = message.getString("merchant_name");
                String cardId = message.getString("card_id");

                if (status != null && status.compareTo("success") == 0) {
                    if(paymentCallback != null) {
                        paymentCallback.onPaymentDidSucceed(cardId, amount, currency, currencySymbol, merchantName);
                    }
                } else if (status != null && status.compareTo("failure") == 0) {
                    if(paymentCallback != null) {
                        paymentCallback.onPaymentDidFail(cardId, amount, currency, currencySymbol, merchantName);
                    }
                }
                sendNotificationAck(notificationId);
            }
        } catch (BCTokenException | JSONException | IOException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle charge");
        }
    }
    void handleLoyaltyNotification(JSONObject message) {
        try {
            if (!message.isNull("meta")) {
                long notificationId = message.getJSONObject("meta").getLong("id");
                BCLog.d(LOG_TAG, "WebSocket - notification id: " + notificationId);
                notificationStore.updateLastNotificationId(notificationId);
                // A "fetched" value of 0 is added before the whole message object is stored as the
                // loyalty notification.
                message.put("fetched", 0);
                notificationStore.setLoyaltyNotification(message);
                this.paymentCallback.onReceiveLoyaltyNotification();
                sendNotificationAck(notificationId);
            }
        } catch (BCTokenException | JSONException | IOException e) {
            BCLog.e(LOG_TAG, "WebSocket - Could not add key to notification", e);
        }
    }
    /**
     * "state" is upper-cased and looked up in BCMerchantTokenState. An unknown state throws
     * IllegalArgumentException, which is caught, so neither the callback nor the acknowledgement
     * happens.
     */
    void handleMerchantTokenUpdate(JSONObject message) {
        try {
            if (!message.isNull("meta")) {
                long notificationId = message.getJSONObject("meta").getLong("id");
                BCLog.d(LOG_TAG, "WebSocket - notification id: " + notificationId);
                notificationStore.updateLastNotificationId(notificationId);

                String cardId = message.getString("card_id");
                String headerMessage = message.getString("header_message");
                String footerMessage = message.getString("footer_message");
                String stateStr = message.getString("state");

                if (notificationId >= 0 && paymentCallback != null) {
                    paymentCallback.onMerchantTokenUpdate(new BCMerchantTokenMessage(
                            notificationId,
                            cardId,
                            headerMessage,
                            footerMessage,
                            BCMerchantTokenState.valueOf(stateStr.toUpperCase())
                    ));
                }
                sendNotificationAck(notificationId);
            }
        } catch (BCTokenException | JSONException | IOException | IllegalArgumentException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle merchant token message");
        }
    }
    /**
     * The merchant token is passed as the TokenRequest code, and the amount comes from
     * "trx_amount". Tips are always off and no tip hints are set for this request type.
     */
    void handleMerchantTokenConfirmation(JSONObject message) {
        try {
            if (!message.isNull("meta")) {
                long notificationId = message.getJSONObject("meta").getLong("id");
                BCLog.d(LOG_TAG, "WebSocket - notification id: " + notificationId);
                notificationStore.updateLastNotificationId(notificationId);

                String cardId = message.getString("card_id");
                String headerMessage = message.getString("header_message");
                String merchantName = message.getString("merchant_name");
                String currencyCode = message.getString("currency_code");
                String currencySymbol = message.getString("currency_symbol");
                int amount = message.getInt("trx_amount");
                String merchantToken = message.getString("merchant_token");

                if (!TextUtils.isEmpty(merchantToken) && notificationId >= 0 && paymentCallback != null) {
                    paymentCallback.onRequestMerchantTokenConfirmation(cardId, notificationId, headerMessage,
                            new TokenRequest(merchantToken, amount, currencyCode, currencySymbol, merchantName, false, null));
                }
                sendNotificationAck(notificationId);
            }
        } catch (BCTokenException | JSONException | IOException | IllegalArgumentException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle merchant token message");
        }
    }
    void handleNotification(JSONObject message) {
        try {
            if (!message.isNull("meta")) {
                long notificationId = message.getJSONObject("meta").getLong("id");
                BCLog.d(LOG_TAG, "WebSocket - notification id: " + notificationId);
                notificationStore.updateLastNotificationId(notificationId);

                String title = message.getString("title");
                String body = message.getString("body");
                String cardId = message.getString("card_id");
                // An unknown "type" throws IllegalArgumentException here, which ends the handler
                // without the callback or the acknowledgement.
                BCNotificationType type = BCNotificationType.valueOf(message.getString("type").toUpperCase());
                String callbackPath = message.getString("callback_path");

                if (type != null && notificationId >= 0 && paymentCallback != null) {
                    paymentCallback.onReceiveNotification(cardId, notificationId, new NotificationData(title, body, type, callbackPath));
                }
                sendNotificationAck(notificationId);
            }
        } catch (BCTokenException | JSONException | IOException | IllegalArgumentException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle charge");
        }
    }
    /**
     * Keyed on "bc_tx_id" rather than "meta", so no notification id is stored and no
     * acknowledgement is sent. A barcode found among the completed tokens is removed first, and a
     * second request for the same barcode then gets the not-found reply.
     */
    void handleSignatureRequest(JSONObject message) {
        try {
            if(!message.isNull("bc_tx_id")) {
                String bc_tx_id = message.getString("bc_tx_id");
                long bc_tx_time = message.getLong("bc_tx_time");
                String merchant_name = message.getString("merchant_name");
                int total_amount = message.getInt("total_amount");
                String currency = message.getString("currency");
                String currency_symbol = message.getString("currency_symbol");
                String barcode = message.getString("barcode");
                // Value discarded; a missing "token_gid" throws and stops the reply.
                message.getString("token_gid");

                // Taken before the branch, so both the signed reply and the not-found reply carry
                // the time the request was handled.
                long currTimestamp = System.currentTimeMillis();
                if(notificationStore.containsCompletedToken(barcode)) {
                    // Removal happens before signing, so if signing throws, no reply is pushed and
                    // the token is already gone.
                    notificationStore.removeCompletedToken(barcode);
                    // Fields are joined with ";" in a fixed order. For example, bc_tx_id "T1",
                    // time 42, merchant "Shop", amount 250, currency "EUR" and symbol "€" give
                    // "T1;42;Shop;250;EUR;€".
                    String msgToSignString = bc_tx_id + ";" + bc_tx_time + ";" + merchant_name + ";" + total_amount + ";" + currency + ";" + currency_symbol;
                    byte[] signature = signWithPrivateKey(msgToSignString.getBytes(StandardCharsets.UTF_8));
                    // NO_WRAP keeps the Base64 text on one line with no line breaks.
                    String b64_signature = Base64.encodeToString(signature, Base64.NO_WRAP);
                    pushSignedTx(bc_tx_id, b64_signature, currTimestamp);
                } else {
                    pushSignedTxNotFound(bc_tx_id, currTimestamp);
                }
            }
        } catch (JSONException | IOException | KeyStoreException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle signature", e);
        }
    }
    /**
     * "final" defaults to true when the key is absent.
     */
    void handleTokenBurned(JSONObject message) {
        try {
            if (!message.isNull("meta")) {
                long notificationId = message.getJSONObject("meta").getLong("id");
                BCLog.d(LOG_TAG, "WebSocket - notification id: " + notificationId);
                notificationStore.updateLastNotificationId(notificationId);
                String token = message.getString("token");
                boolean isFinal = message.optBoolean("final", true);

                if (notificationId >= 0 && paymentCallback != null) {
                    paymentCallback.onTokenBurned(token, isFinal);
                }
                sendNotificationAck(notificationId);
            }
        } catch (BCTokenException | JSONException | IOException | IllegalArgumentException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle token burned message");
        }
    }

    /**
     * Inner class, so each run acts on this manager. connectSocket returns at once if the socket
     * is already connected.
     */
    final class ReconnectTimerTask extends TimerTask {
        @Override
        public final void run() {
            BCLog.d(LOG_TAG, "WebSocket - Try reconnect.");
            connectSocket();
        }
    }

    /**
     * Only stores collaborators; nothing connects until connect is called.
     */
    protected TokenWebSocketManagerImpl(Context context, BCTokenManager.Environment environment, String stagingEndpoint, BCDomain domain, TokenSessionState notificationStore, BCTokenWebSocketPaymentCallback paymentCallback) {
        this.context = context;
        this.environment = environment;
        this.stagingEndpoint = stagingEndpoint;
        this.domain = domain;
        this.notificationStore = notificationStore;
        this.paymentCallback = paymentCallback;
    }

    /**
     * Returns early when already connected; otherwise all setup, including network work, runs on
     * the background executor.
     */
    private void connectSocket() {
        if (isConnected())
            return;

        new BCBackgroundTask() {
            @Override
            @SuppressLint("StaticFieldLeak")
            protected final Object handleBackground(final Object[] params) throws Exception {
                String accessToken = notificationStore.getAccessToken();
                // The access token is parsed as a JWT, and its payload supplies the channel topic.
                JwtParser parser = new JwtParser(accessToken);
                String socketUrlStr = environment.getSocketEndpoint(context);
                // A non-empty staging endpoint takes precedence: the staging base endpoint
                // resource text in the URL is replaced with it. Otherwise, only the BCN domain
                // swaps the environment base endpoint for the domain's.
                if (environment == BCTokenManager.Environment.STAGING && stagingEndpoint != null && stagingEndpoint.length() > 0){
                    socketUrlStr = socketUrlStr.replace(context.getString(R.string.privatra_sdk_token_base_endpoint_staging), stagingEndpoint);
                } else if (domain != null && domain == BCDomain.BCN) {
                    socketUrlStr = socketUrlStr.replace(environment.getBaseEndpoint(context), domain.getBaseEndpoint(context, environment));
                }
                // The access token is appended as the jwt parameter without URL encoding. With language DE,
                // the URL ends in "/websocket?jwt=" + accessToken + "&locale=DE".
                socketUrlStr += "/websocket?jwt=" + accessToken + "&locale=" + language.name();
                // With no topic, no socket is created and the task result is false, which
                // handleResult logs as "connected: false".
                if (parser.getPayload().getTopic() == null)
                    return false;
                String topic = (String) parser.getPayload().getTopic();
                BCLog.d(LOG_TAG, "WebSocket - Topic: " + parser.getPayload().getTopic());
                socket = new Lib__Socket(socketUrlStr, clientCertificateSpec);
                // The library's own reconnect is turned off, so reconnection only happens through
                // disconnect(true), ReconnectTimerTask or another connect call.
                socket.reconectOnFailure(false);
                // Error and open events go to listeners that hold this manager.
                socket.onError(new SocketErrorListener(TokenWebSocketManagerImpl.this));
                socket.onOpen(new SocketOpenListener(TokenWebSocketManagerImpl.this));
                socket.connect();

                JSONObject chanParams = new JSONObject();
                // Sent as a string. The value is what the handlers store through
                // updateLastNotificationId(notificationId).
                chanParams.put("last_notification_id", "" + notificationStore.getLastNotificationId());
                // The channel is created on the new socket with the last notification id as a join
                // parameter.
                channel = socket.chan(topic, chanParams);
                // Each server event name is bound to a listener that calls back into this manager;
                // a name without a binding here gets no handler.
                channel.on("ping", new PingListener(TokenWebSocketManagerImpl.this));
                channel.on("charge", new ChargeListener(TokenWebSocketManagerImpl.this));
                channel.on("order", new OrderListener(TokenWebSocketManagerImpl.this));

                channel.on("notification", new NotificationListener(TokenWebSocketManagerImpl.this));
                channel.on("message", new WebSocketMessageHandler(TokenWebSocketManagerImpl.this));
                channel.on("token_burned", new WebSocketTokenBurnedHandler(TokenWebSocketManagerImpl.this));
                channel.on("merchant_token_update", new MerchantTokenListener(TokenWebSocketManagerImpl.this));
                channel.on("merchant_token_confirmation_request", new MerchantTokenConfirmationListener(TokenWebSocketManagerImpl.this));
                channel.on("signature", new SignatureMessageListener(TokenWebSocketManagerImpl.this));
                channel.on("cached_events", new CachedEventsCallback(TokenWebSocketManagerImpl.this));

                // Returns true once the join has been sent; success or failure of the join is
                // reported later through the two callbacks.
                channel.join().receive("ok", new JoinSucceededCallback()).receive("error", new JoinFailedCallback());
                return true;
            }

            @Override
            protected final void handleResult(final Object result) {
                BCLog.d(LOG_TAG, "WebSocket - connected: " + result);
            }

            @Override
            protected final void handleError(final Exception exception) {
                BCLog.e(LOG_TAG, exception.getMessage());
            }

        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Wraps a single id as {"notification_ids":[id]}, so id 7 is sent as {"notification_ids":[7]}.
     */
    private void sendNotificationAck(long id) throws JSONException, IOException {
        long[] idArr = new long[] { id };
        JSONArray idJSONArr = new JSONArray(idArr);
        JSONObject message = new JSONObject();
        message.put("notification_ids", idJSONArr);
        if (channel != null)
            channel.push("ack_notifications", message);
    }

    /**
     * Error form of the "signed_tx" reply, with code "not_found" instead of a signature.
     */
    private void pushSignedTxNotFound(String bcTxId, long timestamp) throws JSONException, IOException {
        JSONObject signatureObj = new JSONObject();
        signatureObj.put("bc_tx_id", bcTxId);
        signatureObj.put("code", "not_found");
        signatureObj.put("result", "error");
        signatureObj.put("timestamp", timestamp);
        if (channel != null)
            channel.push("signed_tx", signatureObj);
    }

    /**
     * Signs with SHA256withECDSA (EC key) or SHA256withRSA using the AndroidKeyStore key under the spec's alias. load(null)
     * must come before getEntry. Every failure is rethrown as KeyStoreException, including a
     * missing or non-private entry.
     */
    protected final byte[] signWithPrivateKey(byte[] data) throws KeyStoreException {
        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded before getEntry can be called.
            keyStore.load(null);
            final KeyStore.Entry entry = keyStore.getEntry(clientCertificateSpec.getClientCertificatePrivateKeyAlias(), null);
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                throw new KeyStoreException("Token SDK: Not an instance of a PrivateKeyEntry.");
            }
            final java.security.PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            // Any key algorithm name other than "EC" selects SHA256withRSA.
            final Signature signature = Signature.getInstance("EC".equals(privateKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            throw new KeyStoreException("Token SDK: Failed to sign data with private key.", e);
        }
    }

    //
    // Socket interface
    //

    @Override
    public final void connect() {
        // The shared reconnect counter is reset before opening, so an explicit connect starts
        // counting from zero.
        reconnectAttempts = 0;
        connectSocket();
    }


    @Override
    public final void disconnect(final boolean reconnect) {
        // Does nothing when not connected, so disconnect(true) on a socket that is already down
        // does not reconnect.
        if (!isConnected())
            return;
        BCLog.d(LOG_TAG, "WebSocket - try to disconnect.");
        new BCBackgroundTask() {
            @Override
            protected final Object handleBackground(final Object[] params) throws Exception {
                if (channel != null) {
                    // The leave is only sent; the fields below are cleared without waiting for its
                    // reply.
                    channel.leave().receive("ok", new LeaveSucceededCallback()).receive("error", new LeaveFailedCallback());
                }
                try {
                    // The channel is cleared first so that handlers running during teardown skip
                    // their pushes.
                    channel = null;
                    if (socket != null) {
                        socket.removeAllChannels();
                        socket.disconnect();
                    }
                    socket = null;
                    BCLog.d(LOG_TAG, "WebSocket - disconnected.");
                } catch (IOException e) {
                    BCLog.e(LOG_TAG, e.getMessage());
                }
                // The reconnect runs only after teardown, and connectSocket starts its own
                // background task.
                if (reconnect)
                    connectSocket();
                return true;
            }

            @Override
            protected final void handleResult(final Object result) {
            }

            // Performs the same teardown and optional reconnect when the background step threw, so
            // a failed leave still clears the fields.
            @Override
            protected final void handleError(final Exception exception) {
                BCLog.e(LOG_TAG, exception.getMessage());
                try {
                    channel = null;
                    if (socket != null) {
                        socket.removeAllChannels();
                        socket.disconnect();
                    }
                    socket = null;
                    BCLog.d(LOG_TAG, "WebSocket - disconnected.");
                } catch (IOException e) {
                    BCLog.e(LOG_TAG, e.getMessage());
                }
                if (reconnect)
                    connectSocket();
            }

        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public final boolean isConnected() {
        // False whenever the socket is null, for example after a disconnect or before the first
        // connect finishes.
        return socket != null && socket.isConnected();
    }

    @Override
    public final void setClientCertificateSpec(final String clientCertificateAlias, final String clientCertificatePrivateKeyAlias) {
        // Replaces the spec used by the next socket and by every later signature.
        clientCertificateSpec = new BCRestRequestCertificateSpec(clientCertificateAlias, clientCertificatePrivateKeyAlias);
    }

    @Override
    public final void setLanguage(BCLanguage language) {
        this.language = language;
    }

    /**
     * Returns the current channel, which is null while disconnected.
     */
    Lib__Channel getChannel() {
        return channel;
    }

    /**
     * Returns the current socket, which is null while disconnected.
     */
    Lib__Socket getSocket() {
        return socket;
    }

    /**
     * Writes the static counter, so the change is seen by every instance.
     */
    void setReconnectAttempts(int attempts) {
        reconnectAttempts = attempts;
    }
}
