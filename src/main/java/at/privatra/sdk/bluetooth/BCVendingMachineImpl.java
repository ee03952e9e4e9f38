/*
 * Holds what the scan learned about one machine and what the manager records during a purchase:
 * state, session id, products and the payloads to write. The public calls forward to the one
 * shared manager and the field setters are for it. The manager's background tasks write some
 * fields, so the fields they share are volatile.
 */
package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A vending machine as the scan built it; its public calls go to the shared manager.
 */
final class BCVendingMachineImpl implements BCVendingMachine {
    /**
     * Written to the machine before the connection is closed.
     */
    byte[] disconnectPayload;
    private String ssid;
    private String identifier;
    private BluetoothDevice device;
    private int rssi;
    private boolean connectionDisabled;
    private byte[] connectPayload;
    private byte[] endSessionPayload;
    /**
     * Volatile, like sessionUuid and products: a write on a worker thread is seen by the main
     * thread, and the other way round.
     */
    private volatile BCVendingMachineState state = BCVendingMachineState.NOT_CONNECTED;
    private volatile String sessionUuid;
    private volatile ArrayList<BCVendingMachineProductImpl> products;

    BCVendingMachineImpl() {
    }

    BCVendingMachineImpl(String ssid, JSONObject machineJson) {
        this.ssid = ssid;
    }

    @Override
    public String getName() {
        // The device's Bluetooth name once a device is set, otherwise the ssid given at
        // construction.
        return this.device != null ? this.device.getName() : this.ssid;
    }

    @Override
    public BCVendingMachineState getState() {
        return this.state;
    }

    @Override
    public List<BCVendingMachineProductImpl> getProducts() {
        return this.products;
    }

    @Override
    public void connect(BCVendingMachineCallback callback) {
        // The manager keeps one current machine. So selectProduct, confirmPayment and disconnect
        // act on the machine last connected, whichever object they are called on.
        BCBluetoothManager.Instance.getInstance().connect(this, callback);
    }

    @Override
    public void selectProduct(int productId) {
        BCBluetoothManager.Instance.getInstance().selectProduct(productId);
    }

    @Override
    public void confirmPayment(String barcode) {
        BCBluetoothManager.Instance.getInstance().confirmPayment(barcode);
    }

    @Override
    public void disconnect() {
        BCBluetoothManager.Instance.getInstance().disconnect();
    }

    void setState(BCVendingMachineState state) {
        this.state = state;
    }

    BluetoothDevice getDevice() {
        return this.device;
    }

    void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    void setRssi(int rssi) {
        this.rssi = rssi;
    }

    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    void disableConnection() {
        // Nothing here clears the flag: from now on connect answers with a connection error at
        // once.
        this.connectionDisabled = true;
    }

    boolean isConnectionDisabled() {
        return this.connectionDisabled;
    }

    byte[] getConnectPayload() {
        // The manager writes this payload as soon as the connection is up.
        return this.connectPayload;
    }

    void setConnectPayload(byte[] connectPayload) {
        this.connectPayload = connectPayload;
    }

    String getSessionUuid() {
        return this.sessionUuid;
    }

    void setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
    }

    void setProducts(ArrayList<BCVendingMachineProductImpl> products) {
        this.products = products;
    }

    byte[] getEndSessionPayload() {
        return this.endSessionPayload;
    }

    void setEndSessionPayload(byte[] endSessionPayload) {
        this.endSessionPayload = endSessionPayload;
    }
}
