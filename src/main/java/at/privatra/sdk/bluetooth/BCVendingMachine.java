/*
 * The host's handle on one machine: connect, then selectProduct or a choice on the machine, then
 * confirmPayment, with the results sent to the callback.
 */
package at.privatra.sdk.bluetooth;

import java.util.List;

/**
 * A vending machine found by {@link BCBluetoothManager#startScanForVendingMachines()}.
 */
public interface BCVendingMachine {

    /** The machine's Bluetooth name. */
    String getName();

    /**
     * The manager checks this before each step; selectProduct, for one, only refuses unless it is
     * APP_PRODUCT_SELECTION.
     */
    BCVendingMachineState getState();

    /** The products of the started session, or null before it. */
    List<BCVendingMachineProductImpl> getProducts();

    /** Connects and starts a session; the result goes to callback.didConnectToVendingMachine. */
    void connect(BCVendingMachineCallback callback);

    /** Chooses a product of the session; the callback gets didRequestPayment. */
    void selectProduct(int productId);

    /** Pays the chosen product with the user's payment barcode; the callback gets didDropProduct. */
    void confirmPayment(String barcode);

    /** Sends the machine its disconnect payload and closes the connection. */
    void disconnect();
}
