/*
 * Checked exception for failures around the Android keystore, with an optional cause.
 */
package at.privatra.sdk.token;

/**
 * Exceptions related to the key store must have the format
 * "Token SDK: <i>some described error</i>."
 */
final class KeyStoreException extends Exception {

    public KeyStoreException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception as its cause.
     */
    public KeyStoreException(String message, Exception cause) {
        super(message, cause);
    }
}
