/*
 * Stand-in for the far side of a BLE vending machine, driven through Robolectric's Bluetooth shadows:
 * it advertises its name to the LE scanner (ShadowBluetoothLeScanner), offers service FFE0 with
 * characteristic FFE1 to the GATT connection the SDK opens (ShadowBluetoothDevice's connection
 * interceptor, ShadowBluetoothGatt), reads the frames the SDK writes and answers them by notification
 * (VendingFrames): the connect frame with its welcome frame, a vend frame with its result frame.
 */
package at.privatra.sdk.bluetooth.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class VendingMachineDevice {
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Bodies (id and data) of the frames the SDK wrote, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    /** Product ids dropped. */
    public final List<Integer> dropped = Collections.synchronizedList(new ArrayList<>());
    /**
     * A silent machine answers nothing; a jammed one reports every vend as failed; one that hangs up drops the link instead of answering a vend;
     * an incompatible device offers another service (battery) instead of FFE0.
     */
    public boolean silent;
    public boolean jammed;
    public boolean hangsUpOnVend;
    public boolean incompatible;
    private final String serial;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdk;
    private BluetoothGattCharacteristic characteristic;

    public VendingMachineDevice(String address, String name, String serial) {
        this.serial = serial;
        this.device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
    }

    /** Lets the LE scanner see this machine: now, if a scan runs, and in every later scan. */
    public void advertise(int rssi) {
        ScanResult result = new ScanResult(device, null, rssi, 0);
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
    }

    public boolean isConnected() {
        return gatt != null && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected();
    }

    /** The user picks a product on the machine's keypad. */
    public void choose(int productId) {
        notifySdk(VendingFrames.build(VendingFrames.SELECTED, new byte[] {(byte) productId}));
    }

    /** The machine drops the link (out of range, switched off). */
    public void hangUp() {
        main.post(() -> sdk.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(new byte[] {0});
        service.addCharacteristic(characteristic);
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.addDiscoverableService(incompatible ? new BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY) : service);
        shadow.allowCharacteristicNotification(characteristic);
        sdk = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        shadow.notifyConnection(device.getAddress());
    }

    // the SDK writes from the main thread and, for the end frame, from a worker thread
    private synchronized void written(byte[] chunk) {
        incoming.write(chunk, 0, chunk.length);
        byte[] body = VendingFrames.body(incoming.toByteArray());
        if (body == null) {
            return;
        }
        incoming.reset();
        received.add(body);
        if (silent) {
            return;
        }
        if (body[0] == VendingFrames.CONNECT && Arrays.equals(VendingFrames.data(body), serial.getBytes(StandardCharsets.US_ASCII))) {
            notifySdk(VendingFrames.build(VendingFrames.WELCOME, serial.getBytes(StandardCharsets.US_ASCII)));
        } else if (body[0] == VendingFrames.VEND && hangsUpOnVend) {
            hangUp();
        } else if (body[0] == VendingFrames.VEND && body.length == 6) {
            byte status = (byte) (jammed ? 1 : 0);
            if (!jammed) {
                dropped.add((int) body[1]);
            }
            notifySdk(VendingFrames.build(VendingFrames.RESULT, new byte[] {body[1], body[2], body[3], body[4], body[5], status}));
        }
    }

    /** Sends a frame in notifications of at most 20 bytes. */
    private void notifySdk(byte[] frame) {
        for (int i = 0; i < frame.length; i += 20) {
            final byte[] packet = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
            main.post(() -> {
                characteristic.setValue(packet);
                sdk.onCharacteristicChanged(gatt, characteristic);
            });
        }
    }

    /** Passes every GATT event on to the SDK later on the main thread, as a device's radio would, and reads what it writes to FFE1. */
    private final class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> sdk.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> sdk.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> sdk.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            main.post(() -> sdk.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written(c.getValue());
            main.post(() -> sdk.onCharacteristicWrite(g, c, status));
        }
    }
}
