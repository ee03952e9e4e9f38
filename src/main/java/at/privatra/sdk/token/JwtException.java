/*
 * Checked exception, carrying only a message, for a JWT string that cannot be parsed.
 */
package at.privatra.sdk.token;

final class JwtException extends Exception {

    public JwtException(String message) {
        super(message);
    }
}
