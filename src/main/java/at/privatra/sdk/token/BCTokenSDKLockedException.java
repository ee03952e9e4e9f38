package at.privatra.sdk.token;

/**
 * The SDK is locked: unlock it with the PIN or biometrics first.
 */
public class BCTokenSDKLockedException extends BCTokenException {

    public BCTokenSDKLockedException() {
        super();
    }
}
