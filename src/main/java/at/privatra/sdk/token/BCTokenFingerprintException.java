/*
 * Fixes the code at construction. BCTokenFingerprintManager fills it with the platform's error
 * code, or with its own -2 when no PIN can be read.
 */
package at.privatra.sdk.token;

/**
 * Error of a fingerprint or biometric authentication, with the platform's error code (-1 for a
 * failed attempt).
 */
public class BCTokenFingerprintException extends BCTokenException {

    private final int code;

    public BCTokenFingerprintException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
