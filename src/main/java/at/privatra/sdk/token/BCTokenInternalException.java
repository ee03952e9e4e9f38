/*
 * Has only a no-argument constructor, so no message or cause is attached.
 */
package at.privatra.sdk.token;

/**
 * A generic error, e.g. a failed server call.
 */
public class BCTokenInternalException extends BCTokenException {

    public BCTokenInternalException() {
        super();
    }
}
