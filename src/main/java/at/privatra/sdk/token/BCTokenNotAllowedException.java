/*
 * Like its siblings, it carries no message, cause or extra state.
 */
package at.privatra.sdk.token;

/**
 * The call is not allowed in the SDK's current state.
 */
public class BCTokenNotAllowedException extends BCTokenException {

    public BCTokenNotAllowedException() {
        super();
    }
}
