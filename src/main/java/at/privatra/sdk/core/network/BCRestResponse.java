/*
 * Immutable result of one HTTP exchange, filled by BCRestTemplate.execute for error statuses too,
 * so callers must check the code themselves.
 */
package at.privatra.sdk.core.network;

import java.util.List;
import java.util.Map;

/**
 * The status, reason phrase, body and headers of a completed HTTP exchange, for any status code.
 */
public final class BCRestResponse {
    private final int responseCode;
    private final String responseMessage;
    private final String responseBody;
    /**
     * Kept as HttpURLConnection.getHeaderFields returned it; that map may hold a null key for the
     * status line, which getResponseHeaderEntry skips.
     */
    private final Map<String, List<String>> headers;

    public BCRestResponse(int responseCode, String responseMessage, String responseBody, Map<String, List<String>> headers) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseBody = responseBody;
        this.headers = headers;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Null when the response carried no body stream.
     */
    public String getResponseBody() {
        return responseBody;
    }

    /**
     * Values of the header with this name, matched case-insensitively, or null when it is absent.
     */
    public List<String> getResponseHeaderEntry(String name) {
        // Scans the entries instead of calling get(), since key case follows the server; asking
        // for Content-Type finds content-type, and the first match wins.
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() != null && header.getKey().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }
}
