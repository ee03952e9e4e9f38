/*
 * Scans for Bluetooth LE peripherals, connects to one over GATT and exchanges framed byte payloads
 * with it, reporting outcomes to a listener that it casts to BCBluetoothManagerImpl. A scan
 * started by updateScan runs until updateScan(false) or a 10 second timer calls stopScan, and each
 * result passes through handleFoundDevice, which filters by name and collects matches in
 * foundDevices. connect opens a GATT link, and its callbacks move the state field through service
 * discovery, a characteristic read and enabling notifications before handing the link to the
 * listener. Outgoing payloads go out in 20 byte chunks, one per successful write callback, while
 * incoming notifications are stitched into frames in receivedBuffer. disconnect first sends any
 * stored devicePayload and only takes the link down once that transfer has completed.
 */
package at.privatra.sdk.bluetooth;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class BluetoothHelper {
    /**
     * Checked before a scan on API levels below Q; updateScan picks one of the three permission
     * sets by Build.VERSION.SDK_INT.
     */
    private static final String[] coarseLocationPermissions =
            new String[]{Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Used from Q up to, but not including, S, where fine location replaces coarse location.
     */
    private static final String[] fineLocationPermissions =
            new String[]{Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Used from S on, where the runtime Bluetooth scan and connect permissions replace the
     * location ones.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private static final String[] scanPermissions =
            new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN};

    /**
     * Null when the device has no Bluetooth adapter; updateScan and stopScan check it and
     * isEnabled before touching leScanner.
     */
    private BluetoothAdapter adapter;

    private Context context;
    /**
     * Taken from the adapter in initialize, and fetched again in updateScan when it is still null
     * at scan start.
     */
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    private BluetoothGattCallback gattCallback;
    /**
     * Both handlers are created in initialize; scanTimeoutHandler holds the single pending stop
     * timer and writeHandler the delayed chunk writes.
     */
    private Handler scanTimeoutHandler;
    private Handler writeHandler;
    private HelperListener listener;
    /**
     * The active link: set by connect and by the connected and descriptor callbacks, and nulled by
     * disconnect and by the callbacks that close it.
     */
    private BluetoothGatt gatt;

    /**
     * Devices accepted during the current scan; it is cleared at each scan start, used by
     * handleFoundDevice to drop repeats and handed to the listener when the scan stops.
     */
    private ArrayList<ScannedDevice> foundDevices = new ArrayList<>();

    /**
     * Set in onServicesDiscovered and compared by reference in onCharacteristicChanged, so
     * notifications are taken only from this object; disconnect clears it.
     */
    private BluetoothGattCharacteristic characteristic;

    /**
     * Written under this object's lock; updateScan and stopScan read it to ignore a second start
     * or a stop with no scan running.
     */
    private boolean scanning;
    /**
     * payload that is sent to the device before disconnecting from it
     */
    private byte[] devicePayload;
    /**
     * whether the contents of devicePayload are currently being sent to the vending machine
     */
    private boolean sendingPayload;
    /**
     * the payload that has been sent to the device in the last payload transfer
     */
    private byte[] sentPayload;
    /**
     * buffered contents of data received from the peripheral device
     */
    private byte[] receivedBuffer;
    /**
     * payload that still needs to be sent
     */
    private byte[] pendingWrite;
    /**
     * One tracker per phase: steps add marks, and logTimings is called when the phase ends or
     * fails.
     */
    private LatencyTracker scanLog = new LatencyTracker("scanDevice");
    private LatencyTracker connectLog = new LatencyTracker("connectDevice");
    private LatencyTracker processLog = new LatencyTracker("processData");
    /**
     * part of the state machine that tracks connecting and disconnecting from devices:
     * 1 IDLE, 2 CONNECT_GATT, 3 DISCOVER_SERVICES, 4 READ_CHARACTERISTIC, 5 FAILED, 6 SUCCEEDED
     * (see {@link GattStateNames}).
     */
    private int state = 1;

    /**
     * The listener is stored as given and cast to BCBluetoothManagerImpl at each use; initialize
     * runs here so the handlers and callbacks exist before any scan or connect.
     */
    protected BluetoothHelper(Context context, HelperListener listener) {
        this.context = context;
        this.listener = listener;

        initialize();
    }

    /**
     * Ends the running scan and hands foundDevices to the listener; with the adapter missing or
     * off it reports Bluetooth as disabled instead.
     */
    private void stopScan() {
        if (adapter != null && adapter.isEnabled()) {

            // Reached when the 10 second timer fires after updateScan(false) has already ended the
            // scan, since stopping does not remove that timer; returning here keeps onScanFinished
            // from firing twice.
            if (scanning == false) {
                BluetoothLog.info("BluetoothHelper", "Tried to stop BLE scan, although it is not running.");
                return;
            }

            BluetoothLog.info("BluetoothHelper", String.format(Locale.US, "Stopping BLE scan. Found %d devices of interest.", foundDevices.size()));

            synchronized (this) {
                scanning = false;
            }

            leScanner.stopScan(scanCallback);

            // The list itself is passed, not a copy, and it is cleared again at the next scan
            // start.
            if (listener != null) {
                ((BCBluetoothManagerImpl) listener).onScanFinished(foundDevices);
            }

            scanLog.logTimings();

        } else {

            BluetoothLog.info("BluetoothHelper", "Tried to stop BLE scan, although BT Adapter is not turned ON.");

            if (listener != null) {
                ((BCBluetoothManagerImpl) listener).onBluetoothDisabled();
            }
        }
    }

    /**
     * With a payload stored, the link is taken down in two passes: the first call starts sending
     * devicePayload and returns, and onCharacteristicWrite calls disconnect again once the last
     * chunk is written, after clearing devicePayload and sendingPayload.
     */
    protected final void disconnect() {

        // Calls made while that transfer runs are ignored, so the link stays up until the payload
        // is out.
        if (sendingPayload) {
            return;
        }

        if (devicePayload != null) {
            sendingPayload = true;
            // sendPayload may itself fail for an incompatible device; it then clears both flags
            // and calls disconnect, which takes the link down in the same call.
            sendPayload(this.devicePayload);
            return;
        }

        // The field is nulled right after the request, so sendPayload and later calls no longer
        // see an active link.
        if (gatt != null) {

            BluetoothLog.info("BluetoothHelper", "Initiating disconnection from currently connected vending machine.");

            gatt.disconnect();
            gatt = null;
        }

        // Back to IDLE; failure paths set state to 5 after calling disconnect, because this line
        // would otherwise overwrite FAILED.
        state = 1;

        // Clear state which should not persist between consecutive connections
        characteristic = null;
        sentPayload = null;
        receivedBuffer = null;
    }

    /**
     * @param device  the device to connect to
     * @param payload the payload to transfer to the settlement device. If null, the existing payload from the
     *                last connect call will be used instead.
     */
    protected final void connect(BluetoothDevice device, byte[] payload) {

        // if new payload is passed in, save it first
        if (payload != null) {
            // A null payload keeps the stored one; the reconnect in onConnectionStateChange relies
            // on this to reuse it.
            this.devicePayload = payload;
        }

        // Starts the connect phase timing; onConnectionStateChange adds the next mark when the
        // link comes up.
        connectLog.addMark(String.format(Locale.US, "connectDevice '%s'", device.getName()));

        // CONNECT_GATT
        state = 2;

        // autoConnect is false, so a direct attempt is made; the result is stored at once, so
        // disconnect can also reach an attempt that is still in progress.
        gatt = device.connectGatt(context, false, gattCallback);

        // refresh is not public API and is looked up by reflection; any failure, including its
        // absence, is only logged and the connection attempt continues.
        try {
            // clear the device cache through the hidden refresh method
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                ((Boolean) refresh.invoke(gatt)).booleanValue();
            }
        } catch (Exception exception) {
            BluetoothLog.logRefreshFailure(exception);
        }
    }

    /**
     * Starts the scan when start is true and stops it otherwise. Permissions are checked when
     * starting or while a scan runs; if any are missing the listener gets them and the method
     * returns, so a stop request during a scan with a revoked permission leaves the scan running.
     */
    protected final void updateScan(boolean start) {
        int apiLevel = Build.VERSION.SDK_INT;

        if (start || scanning) {
            ArrayList<String> missingPermissions = new ArrayList<String>();
            String[] permissions;

            // For example, a device on API 30 is checked against the fine location set and one on
            // API 28 against the coarse set.
            if (apiLevel >= Build.VERSION_CODES.S) {
                permissions = scanPermissions;
            } else if (apiLevel >= Build.VERSION_CODES.Q) {
                permissions = fineLocationPermissions;
            } else {
                permissions = coarseLocationPermissions;
            }

            for (String permission : permissions) {
                // Every denied entry is collected, so the listener gets the full list in one call
                // rather than only the first.
                if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                    missingPermissions.add(permission);
                }
            }

            boolean missingPermissionsOk = true;

            if (missingPermissions.size() > 0) {
                missingPermissionsOk = false;

                if (listener != null) {
                    String[] actuallyMissingPermissions = missingPermissions.toArray(new String[missingPermissions.size()]);
                    ((BCBluetoothManagerImpl) listener).onPermissionsMissing(actuallyMissingPermissions);
                }
            }

            if (!missingPermissionsOk) {
                return;
            }
        }

        if (adapter != null && adapter.isEnabled()) {
            if (start) {
                if (leScanner == null) {
                    leScanner = adapter.getBluetoothLeScanner();
                }

                // stop the BLE scan after 10 seconds
                final Runnable stopRunnable = new Runnable() {
                    @Override
                    public void run() {
                        stopScan();
                    }
                };

                // Any earlier timer is removed before a new one is posted, so repeated start calls
                // keep one pending stop, 10 seconds after the latest request, even when that
                // request is then ignored below.
                if (scanTimeoutHandler != null) {
                    scanTimeoutHandler.removeCallbacksAndMessages(null);
                }
                //declare the duration of the scan
                scanTimeoutHandler.postDelayed(stopRunnable, 10000);

                if (scanning) {
                    BluetoothLog.info("BluetoothHelper", "Tried to start BLE scan while a scan is already active. New scan request is being ignored.");
                    return;
                }

                scanLog.addMark("scanLeDevice");

                BluetoothLog.info("BluetoothHelper", "Starting BLE scan.");

                //clear the previous list
                foundDevices.clear();

                synchronized (this) {
                    scanning = true;
                }

                // if still connected to a settlement device, disconnect before scanning.
                if (gatt != null) {
                    // With a payload stored this only starts sending it, and the link stays up
                    // while the scan runs.
                    disconnect();
                }

                //start to scan
                leScanner.startScan(scanCallback);
            } else {
                stopScan();
            }
        } else {
            BluetoothLog.info("BluetoothHelper", "Tried to start/stop BLE scan, although BT Adapter is not turned ON.");

            if (listener != null) {
                ((BCBluetoothManagerImpl) listener).onBluetoothDisabled();
            }
        }
    }

    /**
     * Writes the first chunk of payload to the fixed characteristic and leaves the rest in
     * pendingWrite; each successful write callback then schedules writeNextChunk until
     * pendingWrite is null. With no link it returns without reporting anything, and a device
     * lacking the service or characteristic is reported incompatible and disconnected.
     */
    protected final void sendPayload(byte[] payload) {
        // if there is no active connection, fail here
        if (gatt == null) {
            return;
        }

        // The service is looked up again from the link on each send rather than taken from the
        // stored characteristic field.
        BluetoothGattService service = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));

        if (service == null) {
            processLog.addMark(String.format(Locale.US, "onBluetoothDeviceNotCompatible '%s'", gatt.getDevice().getName()));
            processLog.logTimings();

            ((BCBluetoothManagerImpl) listener).onDeviceNotCompatible(gatt.getDevice());

            // The payload cannot reach this device, so it is dropped and disconnect() closes the
            // link instead of sending it again or, while it is being sent, returning at once.
            sendingPayload = false;
            devicePayload = null;

            disconnect();

            // Set after disconnect, which resets state to 1, so the attempt ends as FAILED.
            state = 5;
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));

        if (characteristic == null) {
            processLog.addMark(String.format(Locale.US, "onBluetoothDeviceNotCompatible '%s'", gatt.getDevice().getName()));
            processLog.logTimings();

            ((BCBluetoothManagerImpl) listener).onDeviceNotCompatible(gatt.getDevice());

            sendingPayload = false;
            devicePayload = null;
            disconnect();

            state = 5;
            return;
        }

        // Remember the last payload so we can handle echoes
        sentPayload = payload;
        // sentPayload keeps the whole payload for echo matching in onCharacteristicChanged, while
        // pendingWrite is used up chunk by chunk.
        pendingWrite = payload;

        BluetoothLog.info("BluetoothHelper", String.format(Locale.US, "Sending payload to bluetooth device: %s", BCBluetoothPayloadUtil.toHexString(payload)));

        // If the payload is longer than 20 bytes, split it. This part will handle the first 20 bytes.
        byte[] firstBytesOfPayload;
        // Example: a 45 byte payload sends bytes 0 to 19 here and leaves 25 in pendingWrite;
        // writeNextChunk then sends bytes 20 to 39 and finally the last 5, after which
        // pendingWrite is null and the next write callback reports the full payload as sent.
        if (pendingWrite != null && pendingWrite.length > 20) {
            firstBytesOfPayload = new byte[20];
            System.arraycopy(pendingWrite, 0, firstBytesOfPayload, 0, 20);

            // and the rest of the payload is the following.
            byte[] restOfPayload = new byte[pendingWrite.length - 20];
            System.arraycopy(pendingWrite, 20, restOfPayload, 0, restOfPayload.length);

            pendingWrite = restOfPayload;
        } else {
            // this is the last packet
            firstBytesOfPayload = pendingWrite;
            pendingWrite = null;
        }

        // write the first part of the payload to the characteristic.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(firstBytesOfPayload);
        gatt.writeCharacteristic(characteristic);

        // the result of the write is reported in onCharacteristicWrite.
    }

    /**
     * Creates the handlers, adapter, scanner and both callback objects; the handlers use the
     * no-argument Handler constructor, so this has to run on a thread with a Looper.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP) protected final void initialize() {
        scanTimeoutHandler = new Handler();
        writeHandler = new Handler();

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();

        // With no adapter the scanner stays null; updateScan checks the adapter before it uses the
        // scanner.
        leScanner = adapter != null ? adapter.getBluetoothLeScanner() : null;

        // Only single results are passed to handleFoundDevice; batch results and scan failures
        // reach the base class alone.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int type, ScanResult result) {
                super.onScanResult(type, result);

                BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();
                handleFoundDevice(BluetoothHelper.this, device, rssi);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        };

        gattCallback = new BluetoothGattCallback() {
            // Reassembles notification packets into frames: a packet starting with an unescaped
            // 0x02 replaces the buffer, any other packet is appended, and a buffer ending in an
            // unescaped 0x03 is a complete frame.
            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);

                // only handle notifications of the established characteristic once the connection is set up (SUCCEEDED)
                if (characteristic != BluetoothHelper.this.characteristic || state != 6) {
                    return;
                }

                byte[] newData = characteristic.getValue();
                // Empty notifications are dropped before the first byte is read, so newData[0]
                // below cannot go out of range.
                if (newData == null || newData.length == 0) {
                    return;
                }
                BluetoothLog.debug("BluetoothHelper", "Received characteristic changed notification: " + BCBluetoothPayloadUtil.toHexString(newData));

                processLog.addMark(String.format(Locale.US, "onCharacteristicChanged with payload '%s'", BCBluetoothPayloadUtil.toHexString(newData)));

                // a packet starting with 0x02 starts a new frame, unless the buffer ends with the escape byte 0x10
                boolean isFrameStart = newData[0] == 0x02
                        && (receivedBuffer == null || receivedBuffer.length <= 0 || receivedBuffer[receivedBuffer.length - 1] != 0x10);

                // Example: packets 02 41 and 42 03 give 02 41 42 03, a complete frame; packets 02
                // 10 and 03 give 02 10 03, where the last 0x03 follows 0x10 and the frame stays
                // open. A packet without a leading 0x02 while the buffer is null becomes the
                // buffer.
                if (!isFrameStart && receivedBuffer != null) {
                    byte[] buf = new byte[receivedBuffer.length + newData.length];

                    System.arraycopy(receivedBuffer, 0, buf, 0, receivedBuffer.length);
                    System.arraycopy(newData, 0, buf, receivedBuffer.length, newData.length);
                    receivedBuffer = buf;
                } else {
                    receivedBuffer = newData;
                }

                // the frame is complete when it ends with 0x03 that is not escaped by a preceding 0x10
                if (receivedBuffer.length >= 2
                        && receivedBuffer[receivedBuffer.length - 1] == 0x03
                        && receivedBuffer[receivedBuffer.length - 2] != 0x10) {
                    // A complete frame stays in the buffer; the next packet replaces it only if it
                    // begins with 0x02, otherwise it is appended to it.
                    processLog.logTimings();

                    // check if the returned data is an echo of what we wrote
                    if (sentPayload != null && receivedBuffer != null && Arrays.equals(receivedBuffer, sentPayload)) {
                        BluetoothLog.debug("BluetoothHelper", "Received ECHO");
                        sentPayload = null;
                    } else {
                        // handle full payload now in the listener
                        ((BCBluetoothManagerImpl) listener).onPayloadReceived(gatt, receivedBuffer);
                    }
                }
            }

            // Follows the read requested in onServicesDiscovered. On success it enables
            // notifications locally and writes the standard Client Characteristic Configuration
            // descriptor (0x2902); any failure on the way reports the device incompatible,
            // disconnects and marks FAILED.
            @Override
            public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    processLog.addMark("onCharacteristicRead");

                    // subscribe to notifications on this characteristic
                    if (!gatt.setCharacteristicNotification(characteristic, true)) {

                        connectLog.addMark("onBluetoothDeviceNotCompatible");
                        connectLog.logTimings();

                        ((BCBluetoothManagerImpl) listener).onDeviceNotCompatible(gatt.getDevice());

                        disconnect();

                        state = 5;
                        return;
                    }

                    // tell the vending machine to send us notifications
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

                    // Any of three steps can fail: the descriptor may be absent, setting its value
                    // may fail, or the write may not be queued.
                    if (descriptor == null || !descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) || !gatt.writeDescriptor(descriptor)) {
                        connectLog.addMark("onBluetoothDeviceNotCompatible");
                        connectLog.logTimings();

                        ((BCBluetoothManagerImpl) listener).onDeviceNotCompatible(gatt.getDevice());

                        disconnect();

                        state = 5;
                        return;
                    }

                    // SUCCEEDED is set when the descriptor write is issued, before
                    // onDescriptorWrite confirms it, so notifications are accepted from this point
                    // on.
                    state = 6;

                    ((BCBluetoothManagerImpl) listener).onNotificationsEnabled(gatt);
                } else {
                    connectLog.addMark("onBluetoothDeviceNotCompatible");
                    connectLog.logTimings();

                    ((BCBluetoothManagerImpl) listener).onDeviceNotCompatible(gatt.getDevice());

                    disconnect();

                    state = 5;
                    return;
                }
            }

            // Branches on the value returned by GattStateConverter.convert(state), not on state
            // itself: the connected case either goes on to service discovery or closes the link as
            // FAILED, and the disconnected case either reports, reconnects or cleans up.
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i("BluetoothHelper", "State changed to connected: " + GattStateNames.stateName(state));
                    // Connected to the GATT server

                    switch (GattStateConverter.convert(state)) {
                        case 1: {
                            connectLog.addMark("onBluetoothDeviceConnected");
                            connectLog.logTimings();

                            BluetoothHelper.this.gatt = gatt;

                            // The result arrives in onServicesDiscovered, and state moves to
                            // DISCOVER_SERVICES.
                            gatt.discoverServices();

                            state = 3;
                            break;
                        }

                        case 2:
                        case 3:
                        case 4: {
                            connectLog.addMark("onBluetoothDeviceConnected but connecting was stopped already");
                            connectLog.logTimings();

                            // close this gatt connection
                            if (BluetoothHelper.this.gatt == gatt) {
                                BluetoothHelper.this.gatt.close();
                                BluetoothHelper.this.gatt = null;

                            } else {
                                gatt.close();
                            }

                            state = 5;
                            break;
                        }
                    }

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i("BluetoothHelper", "State changed to disconnected: " + GattStateNames.stateName(state));
                    // Disconnected / closed the GATT server

                    switch (GattStateConverter.convert(state)) {
                        case 0: {
                            ((BCBluetoothManagerImpl) listener).onDeviceDisconnected(gatt);
                            break;
                        }

                        case 1:
                        case 2: {
                            // disconnected while still connecting - try again
                            connect(gatt.getDevice(), null);

                            break;
                        }

                        default: {
                            // An attempt that dropped while its characteristic read was pending
                            // ends as FAILED; in every case in this branch the stored payload is
                            // dropped and the link is closed.
                            if (state == 4) {
                                state = 5;
                            }

                            // make sure there are no more payloads being delivered now
                            devicePayload = null;

                            connectLog.addMark("onBluetoothDeviceDisconnected");
                            connectLog.logTimings();
                            ((BCBluetoothManagerImpl) listener).onDeviceDisconnected(gatt);

                            if (BluetoothHelper.this.gatt == gatt) {
                                BluetoothHelper.this.gatt.close();
                                BluetoothHelper.this.gatt = null;

                            } else {
                                gatt.close();

                            }

                            break;
                        }
                    }
                }
            }

            // Drives chunked sending: each successful write either finishes the transfer or
            // schedules writeNextChunk 75 ms later on writeHandler; a failed write goes to the
            // listener and pendingWrite keeps what was left.
            @Override
            public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (pendingWrite == null || pendingWrite.length <= 0) {
                        BluetoothLog.debug("BluetoothHelper", "onCharacteristicWrite: Full payload sent.");
                        processLog.addMark("onBluetoothGattWriteSuccess");
                        processLog.logTimings();

                        // sendingPayload is set only by disconnect, so finishing that transfer
                        // clears the stored payload and calls disconnect again, which now takes
                        // the link down.
                        if (sendingPayload) {
                            sendingPayload = false;
                            devicePayload = null;

                            disconnect();
                        }
                    } else {
                        // wait a bit for the other device
                        writeHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                writeNextChunk(BluetoothHelper.this, gatt, characteristic);
                            }
                        }, 75);
                    }
                } else {
                    processLog.addMark("onBluetoothGattWriteError");
                    processLog.logTimings();

                    ((BCBluetoothManagerImpl) listener).onWriteError(gatt);
                }
            }

            // Confirms that notifications are on and hands the link to the listener as connected;
            // a failed write ends in disconnect and FAILED.
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connectLog.addMark("onBluetoothDescriptorWriteSuccess");
                    connectLog.logTimings();

                    BluetoothHelper.this.gatt = gatt;

                    // notifications are enabled, the connection is ready
                    ((BCBluetoothManagerImpl) listener).onDeviceConnected(gatt);
                } else {
                    connectLog.addMark("onBluetoothDescriptorWriteError");
                    connectLog.logTimings();

                    ((BCBluetoothManagerImpl) listener).onDescriptorWriteFailed(gatt.getDevice());

                    disconnect();

                    state = 5;
                }
            }

            // Looks up the fixed service and characteristic, stores the characteristic and
            // requests a read, which onCharacteristicRead takes further. A device lacking either
            // is reported incompatible and its link is closed directly, leaving state and the
            // stored gatt field unchanged.
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);

                BluetoothGattService service = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));

                if (service != null) {
                    connectLog.addMark(String.format(Locale.US, "onServicesDiscovered '%s'", service.getUuid()));

                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));

                    if (characteristic == null) {
                        connectLog.addMark("onBluetoothDeviceNotCompatible");
                        connectLog.logTimings();

                        ((BCBluetoothManagerImpl) listener).onDeviceNotCompatible(gatt.getDevice());

                        // if this is not the matching peripheral, then just close without going through disconnect
                        gatt.close();
                        return;
                    }

                    // update globally stored characteristic
                    BluetoothHelper.this.characteristic = characteristic;

                    // read the characteristic before enabling notifications on it
                    gatt.readCharacteristic(characteristic);

                    state = 4;
                } else {
                    connectLog.addMark("onBluetoothDeviceNotCompatible");
                    connectLog.logTimings();

                    ((BCBluetoothManagerImpl) listener).onDeviceNotCompatible(gatt.getDevice());

                    // if this is not the matching peripheral, then just close without going through disconnect
                    gatt.close();
                }
            }
        };
    }

    /**
     * Accepts a device only if its lower-cased name contains a fixed marker word or starts with
     * "bf" or "bb"; nameless devices are ignored. For example, "BB1234" is accepted and flagged as
     * a vending machine, "BF77" is accepted but not flagged, and a repeat result for a listed
     * device is dropped, so its newer RSSI is not stored.
     */
    static void handleFoundDevice(BluetoothHelper helper, BluetoothDevice device, int rssi) {
        String devName = device.getName();
        helper.scanLog.addMark(String.format(Locale.US, "Found BLE device with name '%s' and rssi '%d'", devName, rssi));

        BluetoothLog.info("BluetoothHelper", String.format(Locale.US, "Found BLE device with name '%s' and rssi '%d'", devName, rssi));

        //make sure it is the correct device we are looking for
        if (devName != null) {

            String identifier = devName.toLowerCase(Locale.US);

            // ignore devices with other names
            if (!(identifier.contains("bluebuy")
                  || identifier.startsWith("bf")
                  || identifier.startsWith("bb"))) {

                return;
            }

            boolean found = false;

            for (ScannedDevice scannedDevice : helper.foundDevices) {
                if (scannedDevice.getDevice().equals(device)) {
                    found = true;
                    break;
                }
            }

            if (!found) {

                // This flag decides in VendingMachineScanTask whether the device is built locally
                // or looked up over REST.
                boolean isVendingMachine = identifier.startsWith("bb");

                ScannedDevice newDevice = new ScannedDevice(device, rssi, isVendingMachine);

                helper.foundDevices.add(newDevice);

                if (helper.listener != null) {
                    ((BCBluetoothManagerImpl) helper.listener).onDeviceFound(newDevice);
                }
            }
        }
    }

    /**
     * Uses the same splitting as sendPayload on whatever remains in pendingWrite; it is called
     * from the delayed runnable in onCharacteristicWrite with that callback's link and
     * characteristic.
     */
    static void writeNextChunk(BluetoothHelper helper, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // If the payload is longer than 20 bytes, split it. This part will handle the first 20 bytes.
        byte[] firstBytesOfPayload;
        if (helper.pendingWrite != null && helper.pendingWrite.length > 20) {
            firstBytesOfPayload = new byte[20];
            System.arraycopy(helper.pendingWrite, 0, firstBytesOfPayload, 0, 20);

            // and the rest of the payload is the following.
            byte[] restOfPayload = new byte[helper.pendingWrite.length - 20];
            System.arraycopy(helper.pendingWrite, 20, restOfPayload, 0, restOfPayload.length);

            helper.pendingWrite = restOfPayload;
        } else {
            // this is the last packet
            firstBytesOfPayload = helper.pendingWrite;
            helper.pendingWrite = null;
        }

        // write the next part of the payload to the characteristic.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(firstBytesOfPayload);
        gatt.writeCharacteristic(characteristic);
    }
}
