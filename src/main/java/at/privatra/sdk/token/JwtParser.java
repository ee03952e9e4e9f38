/*
 * Splits a compact JWT into its three dot-separated parts and checks that the header decodes to a
 * JSON object. It then builds a JwtPayload from the decoded middle part. Parsing runs in the
 * constructor, so an instance exists only if parsing succeeded, and getPayload is then non-null.
 */
package at.privatra.sdk.token;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class JwtParser {

    private JwtPayload payload;

    protected JwtParser(String tokenString) throws JwtException {
        parse(tokenString);
    }

    private void parse(String tokenString) throws JwtException {
        // split takes a regular expression, hence the escaped dot. Trailing empty parts are
        // dropped, so "a.b." yields two parts and is rejected.
        String[] splitToken = tokenString.split("\\.");
        if (splitToken.length != 3) {
            throw new JwtException("Invalid number of token parts.");
        }

        try {
            // header part
            byte[] headerData = Base64.decode(splitToken[0], Base64.URL_SAFE);
            // URL_SAFE decoding expects the '-' and '_' alphabet. Invalid base 64 throws
            // IllegalArgumentException, which the catch below does not handle.
            String jsonString = new String(headerData, StandardCharsets.UTF_8);

            // check if string has json format
            if (!jsonString.startsWith("{") || !jsonString.endsWith("}")) {
                throw new JwtException("The header json string doesn't have a valid JSON format.");
            }

            // create json object from header string
            JSONObject header = new JSONObject(jsonString);
            if (!header.isNull("typ")) {
                header.getString("typ");
            }
            if (!header.isNull("alg")) {
                header.getString("alg");
            }

            // payload part
            byte[] payloadData = Base64.decode(splitToken[1], Base64.URL_SAFE);
            jsonString = new String(payloadData, StandardCharsets.UTF_8);

            // create payload object from json string
            payload = new JwtPayload(jsonString);
        } catch (JSONException ex) {
            // A JSONException from either the header or the payload becomes a JwtException with a
            // fixed message, without the original cause.
            throw new JwtException("Failed to decode JWT header and/or payload.");
        }

        // signature part, decoded but not verified
        String signed = String.format("%s.%s", splitToken[0], splitToken[1]);
        byte[] signedBytes = signed.getBytes(StandardCharsets.UTF_8);
        byte[] digest = Base64.decode(splitToken[2], Base64.URL_SAFE);
    }

    protected final JwtPayload getPayload() {
        return payload;
    }

}
