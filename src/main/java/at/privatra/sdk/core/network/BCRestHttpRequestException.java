/*
 * Carries a failed REST call with a numeric error code that callers read alongside the message.
 */
package at.privatra.sdk.core.network;

/**
 * A failed REST call. The error code is the HTTP status, or -1 when no response was received.
 */
public class BCRestHttpRequestException extends Exception {
    private final int errorCode;

    public BCRestHttpRequestException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
