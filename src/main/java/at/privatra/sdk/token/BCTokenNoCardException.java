/*
 * A message-less BCTokenException subtype, so callers can catch this case separately.
 */
package at.privatra.sdk.token;

/**
 * The card is not known (locally or on the server).
 */
public class BCTokenNoCardException extends BCTokenException {

    public BCTokenNoCardException() {
        super();
    }
}
