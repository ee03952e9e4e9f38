/*
 * Base of the SDK's exceptions. Its three constructors mirror Exception's: no message, a message,
 * or a message and a cause.
 */
package at.privatra.sdk.token;

/**
 * Base class of every error the token SDK reports.
 */
public class BCTokenException extends Exception {

    public BCTokenException() {
        super();
    }

    public BCTokenException(String message) {
        super(message);
    }

    public BCTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
