/*
 * validateResponse in the manager throws this exception, and it reaches the host through
 * didDropProduct unchanged.
 */
package at.privatra.sdk.bluetooth;

import at.privatra.sdk.core.network.BCRestHttpRequestException;

/**
 * The vending-machine backend answered with an error_code other than 0; carries that code and its msg.
 */
public class BCRestBlueBuyStatusRestException extends BCRestHttpRequestException {
    public BCRestBlueBuyStatusRestException(int errorCode, String message) {
        super(errorCode, message);
    }
}
