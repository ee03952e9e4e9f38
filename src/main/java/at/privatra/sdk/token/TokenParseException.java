/*
 * A checked exception, so callers must handle or declare parse failures.
 */
package at.privatra.sdk.token;

/**
 * Thrown when stored or received JSON cannot be read into the token models.
 */
class TokenParseException extends Exception {

    TokenParseException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying error as the cause.
     */
    TokenParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
