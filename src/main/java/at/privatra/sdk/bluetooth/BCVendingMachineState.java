/*
 * The states a machine moves through during a purchase, in that order, ending in VENDING_COMPLETE
 * or NOT_CONNECTED_DUE_TO_ERROR.
 */
package at.privatra.sdk.bluetooth;

/**
 * Where a vending machine stands in the connect and purchase sequence.
 */
public enum BCVendingMachineState {
    NOT_CONNECTED,
    TRYING_TO_CONNECT,
    CONNECTED,
    SESSION_STARTED,
    APP_PRODUCT_SELECTION,
    PRODUCT_SELECTED,
    PAYMENT_DONE,
    VENDING_COMPLETE,
    NOT_CONNECTED_DUE_TO_ERROR
}
