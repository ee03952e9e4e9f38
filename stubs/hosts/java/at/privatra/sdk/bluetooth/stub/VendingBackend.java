/*
 * Stand-in for the vending-machine backend that BluetoothRestClient calls (the seven /api/... endpoints):
 * an HTTP server on a free port of 127.0.0.1 that keeps machines, sessions and purchases in memory and
 * computes every answer from them, the connect, vend and end frames included (VendingFrames). Start it
 * with new VendingBackend(), register machines with addMachine/addProduct, and point the SDK at it with
 * BCBluetoothManager.Instance.init(context, Environment.STAGING, backend.baseUrl()).
 */
package at.privatra.sdk.bluetooth.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VendingBackend implements Closeable {
    /** A purchase paid by barcode: "paid", then "delivered" or "refunded" when the machine reports its vend. */
    public static final class Purchase {
        public final String sessionUuid;
        public final int productId;
        public final int amount;
        public final String barcode;
        public volatile String status = "paid";

        Purchase(String sessionUuid, int productId, int amount, String barcode) {
            this.sessionUuid = sessionUuid;
            this.productId = productId;
            this.amount = amount;
            this.barcode = barcode;
        }
    }

    private static final class Machine {
        final String serial;
        final Map<Integer, JSONObject> products = new LinkedHashMap<>();

        Machine(String serial) {
            this.serial = serial;
        }
    }

    private static final class Session {
        final Machine machine;
        String state = "open";
        JSONObject product;
        boolean chosenInApp;
        String token;
        byte[] vendTag;
        Purchase purchase;

        Session(Machine machine) {
            this.machine = machine;
        }
    }

    private static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public final List<Purchase> purchases = Collections.synchronizedList(new ArrayList<>());
    /** A backend that ends a session with no end frame for the machine (its answer has no payload). */
    public volatile boolean endsWithoutPayload;
    private final Map<String, Machine> machines = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public VendingBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addMachine(String bleName, String serial) {
        machines.put(bleName, new Machine(serial));
    }

    public synchronized void addProduct(String bleName, int id, String name, int price) throws JSONException {
        machines.get(bleName).products.put(id, new JSONObject().put("id", id).put("name", name).put("price", price));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String answer;
        try {
            JSONObject ok;
            synchronized (this) {
                ok = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query);
            }
            answer = ok.put("status", "ok").toString();
        } catch (Refused refused) {
            answer = "{\"status\":\"error\",\"error_code\":" + refused.code + ",\"msg\":" + JSONObject.quote(refused.getMessage()) + "}";
        } catch (Exception e) {
            answer = "{\"status\":\"error\",\"error_code\":500,\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String method, String path, Map<String, String> q) throws Exception {
        if (path.equals("/api/get_vending_machine") && method.equals("GET")) {
            Machine m = machine(q.get("ble_ssid"));
            return new JSONObject().put("vending_machine", new JSONObject().put("serial", m.serial).put("ble_ssid", q.get("ble_ssid")))
                    .put("payload", encode(VendingFrames.build(VendingFrames.CONNECT, m.serial.getBytes(StandardCharsets.US_ASCII))))
                    .put("abort_payload", encode(VendingFrames.build(VendingFrames.DISCONNECT, new byte[0])));
        }
        if (!method.equals("POST")) {
            throw new Refused(405, method + " " + path + " is not served");
        }
        switch (path) {
            case "/api/start_session": {
                Machine m = machine(q.get("ble_ssid"));
                byte[] welcome = frame(q.get("payload"), VendingFrames.WELCOME);
                if (!Arrays.equals(VendingFrames.data(welcome), m.serial.getBytes(StandardCharsets.US_ASCII))) {
                    throw new Refused(422, "welcome frame of another machine");
                }
                String uuid = UUID.randomUUID().toString();
                sessions.put(uuid, new Session(m));
                return new JSONObject().put("session_uuid", uuid).put("products", new JSONArray(m.products.values()));
            }
            case "/api/start_purchase_products":
                return choose(q.get("session_uuid"), Integer.parseInt(q.get("product_id")), true);
            case "/api/initialize_payment":
                return choose(q.get("session_uuid"), frame(q.get("payload"), VendingFrames.SELECTED)[1], false);
            case "/api/finalize_purchase_products":
            case "/api/finalize_payment": {
                Session s = session(q.get("session_uuid"), "payment");
                if (s.chosenInApp != path.endsWith("products")) {
                    throw new Refused(409, "the product was chosen " + (s.chosenInApp ? "in the app" : "on the machine"));
                }
                if (!s.token.equals(q.get("token"))) {
                    throw new Refused(403, "unknown payment token");
                }
                String barcode = q.get("barcode");
                if (barcode == null || !barcode.matches("[0-9]{12,24}")) {
                    throw new Refused(402, "payment declined: no valid payment barcode");
                }
                int productId = s.product.getInt("id");
                s.purchase = new Purchase(q.get("session_uuid"), productId, s.product.getInt("price"), barcode);
                purchases.add(s.purchase);
                s.vendTag = new byte[4];
                random.nextBytes(s.vendTag);
                s.state = "vending";
                byte[] vend = new byte[] {(byte) productId, s.vendTag[0], s.vendTag[1], s.vendTag[2], s.vendTag[3]};
                return new JSONObject().put("session_uuid", q.get("session_uuid")).put("payload", encode(VendingFrames.build(VendingFrames.VEND, vend)));
            }
            case "/api/end_session": {
                Session s = session(q.get("session_uuid"), "vending");
                byte[] result = frame(q.get("payload"), VendingFrames.RESULT);
                if (result.length != 7 || result[1] != (byte) s.product.getInt("id") || !Arrays.equals(Arrays.copyOfRange(result, 2, 6), s.vendTag)) {
                    throw new Refused(422, "vend result does not match the vend");
                }
                s.state = "closed";
                s.purchase.status = result[6] == 0 ? "delivered" : "refunded";
                if (result[6] != 0) {
                    throw new Refused(500 + result[6], "the machine could not vend; the payment is refunded");
                }
                return endsWithoutPayload ? new JSONObject() : new JSONObject().put("payload", encode(VendingFrames.build(VendingFrames.END, new byte[] {0})));
            }
            default:
                throw new Refused(404, path + " is not served");
        }
    }

    private JSONObject choose(String uuid, int productId, boolean inApp) throws Exception {
        Session s = session(uuid, "open");
        JSONObject product = s.machine.products.get(productId);
        if (product == null) {
            throw new Refused(404, "machine " + s.machine.serial + " has no product " + productId);
        }
        s.product = product;
        s.chosenInApp = inApp;
        s.token = UUID.randomUUID().toString();
        s.state = "payment";
        return new JSONObject().put("session_uuid", uuid).put("merchant", "Vending " + s.machine.serial)
                .put("token", s.token).put("amount", product.getInt("price")).put("currency", "EUR");
    }

    private Machine machine(String bleName) throws Refused {
        Machine m = bleName == null ? null : machines.get(bleName);
        if (m == null) {
            throw new Refused(404, "unknown vending machine " + bleName);
        }
        return m;
    }

    private Session session(String uuid, String state) throws Refused {
        Session s = uuid == null ? null : sessions.get(uuid);
        if (s == null || !s.state.equals(state)) {
            throw new Refused(409, s == null ? "unknown session" : "session is " + s.state + ", not " + state);
        }
        return s;
    }

    private static byte[] frame(String base64, byte id) throws Refused {
        byte[] body = base64 == null ? null : VendingFrames.body(Base64.getMimeDecoder().decode(base64));
        if (body == null || body[0] != id) {
            throw new Refused(422, "not a frame of type " + (id & 0xFF));
        }
        return body;
    }

    private static String encode(byte[] frame) {
        return Base64.getEncoder().encodeToString(frame);
    }
}
