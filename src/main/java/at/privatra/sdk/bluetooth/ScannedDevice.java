/*
 * An immutable record of one scan result that the manager hands to its scan tasks. It holds the
 * device, its signal strength when first seen and whether it looked like a vending machine.
 */
package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by the BLE scan, with its first RSSI.
 */
final class ScannedDevice {
    private final BluetoothDevice device;
    private final int rssi;
    private final boolean isVendingMachine;

    ScannedDevice(BluetoothDevice device, int rssi, boolean isVendingMachine) {
        this.device = device;
        this.rssi = rssi;
        this.isVendingMachine = isVendingMachine;
    }

    BluetoothDevice getDevice() {
        return this.device;
    }

    int getRssi() {
        return this.rssi;
    }

    boolean isVendingMachine() {
        return this.isVendingMachine;
    }
}
