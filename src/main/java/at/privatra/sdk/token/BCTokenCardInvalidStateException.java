/*
 * Carries no message or cause; its type alone tells the error.
 */
package at.privatra.sdk.token;

/**
 * The card's state does not allow the call.
 */
public class BCTokenCardInvalidStateException extends BCTokenException {

    public BCTokenCardInvalidStateException() {
        super();
    }
}
