/*
 * Passed to onRequestPaymentConfirmation alongside each pushed request.
 */
package at.privatra.sdk.token;

/**
 * Type of a payment request pushed by the server.
 */
public enum BCTransactionType {
    UNKNOWN,
    PAYMENT,
    REFUND,
    PREAUTHORIZATION;
}
