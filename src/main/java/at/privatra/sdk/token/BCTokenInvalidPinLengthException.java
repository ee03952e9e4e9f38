/*
 * Carries no message; the type alone signals the PIN length error.
 */
package at.privatra.sdk.token;

/**
 * The PIN is shorter than four digits.
 */
public class BCTokenInvalidPinLengthException extends BCTokenException {

    public BCTokenInvalidPinLengthException() {
        super();
    }
}
