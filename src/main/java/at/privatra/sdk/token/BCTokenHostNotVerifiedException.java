/*
 * Carries no message or cause; catch it by type to tell this case apart.
 */
package at.privatra.sdk.token;

/**
 * The server does not accept the host app's sdkHost.
 */
public class BCTokenHostNotVerifiedException extends BCTokenException {

    public BCTokenHostNotVerifiedException() {
        super();
    }
}
