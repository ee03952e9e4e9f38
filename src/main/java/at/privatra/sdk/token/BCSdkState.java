/*
 * Two states, returned by getState of BCTokenManager.
 */
package at.privatra.sdk.token;

/**
 * State of the SDK on this device: new, or registered with the server (persisted by name).
 */
public enum BCSdkState {
    SDK_NEW,
    SDK_REGISTERED;
}
