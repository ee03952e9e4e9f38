package at.privatra.sdk.token;

/**
 * Exception class for exceptions in the crypto subsystem.
 */
final class CryptoException extends Exception {
    /**
     * Constructor with message parameter.
     *
     * @param message The message.
     */
    public CryptoException(String message) {
        super(message);
    }

    /**
     * Constructor with message and cause.
     *
     * @param message   The message.
     * @param exception The exception.
     */
    public CryptoException(String message, Exception exception) {
        super(message, exception);
    }
}
