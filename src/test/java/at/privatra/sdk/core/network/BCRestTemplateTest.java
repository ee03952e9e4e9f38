/*
 * Drives BCRestTemplate against a local HTTP server that echoes each request back as JSON, so the
 * tests can see how the template builds paths, queries, headers and bodies. A fresh server on a
 * free loopback port starts before each test, the template's root URL points at it under /v1, and
 * the server is stopped afterwards. Card paths get a 404 with an error body, and a closed port
 * shows how an unreachable server is reported.
 */
package at.privatra.sdk.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BCRestTemplateTest {
    private HttpServer server;
    private BCRestTemplate template;

    /**
     * Echoes what arrived as JSON. Paths under /v1/cards/ name a card that does not exist and are
     * answered 404 with an error body.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            // The whole body is read before replying, so the echoed body is exactly what the
            // template sent; a request with no body echoes an empty string.
            in.transferTo(body);
        }
        JSONObject reply = new JSONObject();
        int status = 200;
        try {
            if (exchange.getRequestURI().getPath().startsWith("/v1/cards/")) {
                status = 404;
                reply.put("errors", new org.json.JSONArray().put(new JSONObject().put("code", "card_deleted")));
            } else {
                // String.valueOf turns a missing query or header into the text "null", which the
                // tests compare against.
                reply.put("method", exchange.getRequestMethod()).put("path", exchange.getRequestURI().getPath())
                        .put("query", String.valueOf(exchange.getRequestURI().getRawQuery()))
                        .put("type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")))
                        .put("host", String.valueOf(exchange.getRequestHeaders().getFirst("X-Sdk-Host")))
                        .put("body", body.toString(StandardCharsets.UTF_8.name()));
            }
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        // The request id header names the method, letting a test check that response headers are
        // read back and matched without regard to case.
        exchange.getResponseHeaders().add("X-Request-Id", "r-" + exchange.getRequestMethod());
        // The length is fixed up front, so the body written next must be exactly these bytes.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from the server address
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", BCRestTemplateTest::handle);
        server.start();
        template = BCRestTemplate.Builder.create(BCRestTemplate.Environment.STAGING);
        template.setRootUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getSendsParamsAsQueryAndPostSendsJsonBody() throws Exception {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        // A header with a null value is expected to be left out of the request, so the echo shows
        // it as missing.
        headers.put("X-Sdk-Host", null);
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("card id", "a b&c");
        // Params keep their insertion order. The space encodes as plus, the ampersand as %26 and
        // the null value as an empty value, giving the query checked below.
        params.put("mode", null);

        BCRestResponse get = template.requestSecureSync(new BCRestRequest("wallet", BCRestRequestMethod.GET, headers, params));
        assertEquals(200, get.getResponseCode());
        JSONObject seen = new JSONObject(get.getResponseBody());
        assertEquals("/v1/wallet", seen.getString("path"));
        assertEquals("card+id=a+b%26c&mode=", seen.getString("query"));
        assertEquals("null", seen.getString("host"));
        // The lookup uses lower case while the server sent mixed case, and an absent header gives
        // null.
        assertEquals("r-GET", get.getResponseHeaderEntry("x-request-id").get(0));
        assertNull(get.getResponseHeaderEntry("X-Missing"));

        params.put("count", 2);
        // The same params, with a number added, now go out as a JSON object body with a JSON
        // content type and no query.
        BCRestResponse post = template.requestSecureSync(new BCRestRequest("clients", BCRestRequestMethod.POST, headers, params, null));
        seen = new JSONObject(post.getResponseBody());
        assertEquals("POST", seen.getString("method"));
        assertEquals("null", seen.getString("query"));
        assertEquals("application/json", seen.getString("type"));
        assertEquals(new JSONObject(params).toString(), seen.getString("body"));
    }

    @Test
    public void urlParamsCallPutsParamsInQueryForPost() throws Exception {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("session_uuid", "s-1");
        params.put("payload", "AQI=");
        // With requestSyncUseUrlParams a POST carries its params in the query and sends an empty
        // body. The leading slash in the path still joins onto /v1, and the = in the value encodes
        // as %3D.
        BCRestResponse response = template.requestSyncUseUrlParams(new BCRestRequest("/api/end_session", BCRestRequestMethod.POST, null, params));
        JSONObject seen = new JSONObject(response.getResponseBody());
        assertEquals("POST", seen.getString("method"));
        assertEquals("/v1/api/end_session", seen.getString("path"));
        assertEquals("session_uuid=s-1&payload=AQI%3D", seen.getString("query"));
        assertEquals("", seen.getString("body"));
    }

    @Test
    public void errorStatusIsReturnedAndUnreachableServerThrows() throws Exception {
        BCRestResponse response = template.requestSecureSync(new BCRestRequest("cards/7", BCRestRequestMethod.DELETE, null, null));
        assertEquals(404, response.getResponseCode());
        // An error status is returned as a response rather than thrown, with the standard reason
        // phrase and the server's body.
        assertEquals("Not Found", response.getResponseMessage());
        assertEquals("card_deleted", new JSONObject(response.getResponseBody()).getJSONArray("errors").getJSONObject(0).getString("code"));

        int closedPort;
        // Binding a socket and then closing it yields a port with nothing listening, so the next
        // request fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        template.setRootUrl("http://127.0.0.1:" + closedPort + "/v1");
        try {
            template.requestSecureSync(new BCRestRequest("wallet", BCRestRequestMethod.GET, null, null));
            fail("expected BCRestHttpRequestException");
        } catch (BCRestHttpRequestException e) {
            // A failed connection carries error code -1, since no HTTP status was received.
            assertEquals(-1, e.getErrorCode());
        }
    }
}
