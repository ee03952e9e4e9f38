/*
 * Adds nothing to BCTokenException except a distinct type to catch.
 */
package at.privatra.sdk.token;

/**
 * No network connection is available.
 */
public class BCTokenNoNetworkException extends BCTokenException {

    public BCTokenNoNetworkException() {
        super();
    }
}
