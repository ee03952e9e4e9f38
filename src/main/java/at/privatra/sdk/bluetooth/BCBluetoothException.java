/*
 * A checked exception that carries only a message; the manager fills that message from its string
 * resources.
 */
package at.privatra.sdk.bluetooth;

/**
 * An error of the Bluetooth SDK, handed to the app through its callbacks.
 */
public class BCBluetoothException extends Exception {
    public BCBluetoothException(String message) {
        super(message);
    }
}
