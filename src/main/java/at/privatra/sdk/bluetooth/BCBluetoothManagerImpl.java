/*
 * Runs the bluetooth purchase as a state machine on one current machine. BLE events from
 * BluetoothHelper arrive as the on... methods, while the host's calls arrive through
 * BCVendingMachineImpl. The machine's state decides what each event or frame means. Backend calls
 * run on BCBackgroundTask workers and act on their results on the main thread. One timeout
 * runnable is re-armed at each step. initialize must run first, since the handler, the helper and
 * the rest client are created there.
 */
package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.Logger;

import java.util.ArrayList;

/**
 * The one shared manager behind {@link BCBluetoothManager.Instance}: scans through the BLE helper,
 * connects to one vending machine at a time and runs its purchase against the backend.
 */
final class BCBluetoothManagerImpl implements BCBluetoothManager, HelperListener {
    /**
     * How long a connect, a payment or a vend may take before ConnectTimeoutRunnable ends it.
     */
    static final long TIMEOUT_MILLIS = 15000;

    /**
     * The application context, kept so this long-lived manager holds no activity.
     */
    Context context;
    BluetoothRestClient restClient;
    BluetoothHelper bluetoothConnection;
    /**
     * Set by every connect, even a refused one, and used for all later purchase events.
     */
    BCVendingMachineCallback listener;
    /**
     * Receives scan and permission events; every use checks it for null, so a host may leave it
     * unset.
     */
    BCBluetoothManagerCallback delegate;
    ArrayList<BCVendingMachine> vendingMachines;
    /**
     * A main-looper handler; it runs the timeout runnable.
     */
    Handler callbackHandler;
    private boolean initialized;
    /**
     * Only connect assigns it, and nothing here clears it, so after a disconnect it stays set: the
     * state checks decide whether an event still applies.
     */
    private BCVendingMachineImpl currentVendingMachine;
    /**
     * Cleared by connect and filled when the payment request succeeds; confirmPayment takes its
     * token.
     */
    private PaymentInitResponse paymentInit;
    /**
     * True for a product chosen through selectProduct and false for one chosen on the machine;
     * confirmPayment picks the finalize call by it.
     */
    private boolean productChosenInApp;
    /**
     * Set by disconnect and reset by connect. While it is set, onDeviceDisconnected reports no
     * error.
     */
    private boolean disconnectRequested;
    /**
     * A single instance, so that removeCallbacks in cancelTimeout finds the pending post.
     */
    private final Runnable timeoutRunnable = new ConnectTimeoutRunnable(this);

    BCBluetoothManagerImpl() {
    }

    boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Must run on a thread with a Looper (the main thread), because the BLE helper creates its
     * handlers there.
     */
    void initialize(Context context, Environment environment, String baseUrlOverride) {
        this.context = context.getApplicationContext();
        // Each initialize builds a new logger at the environment's level and hands it to
        // BluetoothLog.
        Logger logger = new Logger();
        logger.setLogLevel(environment.getLogLevel());
        BluetoothLog.setLogger(logger);
        // The first call creates the client. Later calls only change its root URL, so the same
        // client serves the new environment.
        if (this.restClient == null) {
            this.restClient = new BluetoothRestClient(this.context, environment, baseUrlOverride);
        } else {
            this.restClient.updateRootUrl(this.context, environment, baseUrlOverride);
        }
        // The handler and the list are created together, once, so a repeated initialize keeps the
        // machines already found.
        if (this.callbackHandler == null) {
            this.callbackHandler = new Handler(Looper.getMainLooper());
            this.vendingMachines = new ArrayList<>();
        }
        if (this.bluetoothConnection == null) {
            this.bluetoothConnection = new BluetoothHelper(this.context, this);
        }
        this.initialized = true;
    }

    @Override
    public void setCallback(BCBluetoothManagerCallback callback) {
        this.delegate = callback;
    }

    @Override
    public boolean hardwareSupportsBluetooth() {
        // True only for BLE hardware: a device with only classic Bluetooth gets false.
        return this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public void startScanForVendingMachines() {
        this.bluetoothConnection.updateScan(true);
    }

    @Override
    public void stopScanForVendingMachines() {
        this.bluetoothConnection.updateScan(false);
    }

    void connect(BCVendingMachineImpl vendingMachine, BCVendingMachineCallback listener) {
        this.listener = listener;
        // A machine whose connection was disabled is refused at once, with no scan stop, no
        // timeout and no change of state.
        if (vendingMachine.isConnectionDisabled()) {
            listener.didConnectToVendingMachine(vendingMachine, new BCBluetoothException(this.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
            return;
        }
        // The scan is stopped before connecting, and the previous purchase's payment and
        // disconnect flag are cleared.
        stopScanForVendingMachines();
        this.currentVendingMachine = vendingMachine;
        this.paymentInit = null;
        this.disconnectRequested = false;
        vendingMachine.setState(BCVendingMachineState.TRYING_TO_CONNECT);
        // Armed before the helper connects, so a machine that never answers ends after
        // TIMEOUT_MILLIS.
        armTimeout();
        this.bluetoothConnection.connect(vendingMachine.getDevice(), vendingMachine.disconnectPayload);
    }

    void selectProduct(int productId) {
        if (this.currentVendingMachine == null || this.currentVendingMachine.getState() != BCVendingMachineState.APP_PRODUCT_SELECTION) {
            // no machine, or its link is lost: nothing is chosen
            refuseProduct();
            return;
        }
        // A null selection frame marks the choice as made in the app, and productId goes to
        // startPurchase.
        requestPayment(this.currentVendingMachine, productId, null);
    }

    /**
     * Asks the backend for the payment of a product chosen in the app (selectionFrame null) or on
     * the machine (its selection frame).
     */
    private void requestPayment(final BCVendingMachineImpl vendingMachine, final int productId, final byte[] selectionFrame) {
        new BCBackgroundTask<Void, Void, PaymentInitResponse>() {
            @Override
            protected PaymentInitResponse handleBackground(Void... params) throws Exception {
                // The app choice sends the product id with the session; the machine choice sends
                // its selection frame as Base64.
                PaymentInitResponse response = selectionFrame == null
                        ? restClient.startPurchase(productId, vendingMachine.getSessionUuid())
                        : restClient.initializePayment(vendingMachine.getSessionUuid(), Base64.encodeToString(selectionFrame, Base64.DEFAULT));
                // Throws on a nonzero error code, so handleError receives the backend's status
                // instead of a result.
                validateResponse(BCBluetoothManagerImpl.this, response);
                return response;
            }

            @Override
            protected void handleResult(PaymentInitResponse response) {
                if (vendingMachine.getState() != BCVendingMachineState.APP_PRODUCT_SELECTION) {
                    // the link was lost while the backend answered: the choice is refused
                    refuseProduct();
                    return;
                }
                // The response is stored for confirmPayment. The state and the re-armed timeout
                // then give the user another TIMEOUT_MILLIS to confirm.
                paymentInit = response;
                productChosenInApp = selectionFrame == null;
                vendingMachine.setState(BCVendingMachineState.PRODUCT_SELECTED);
                armTimeout();
                if (listener != null) {
                    listener.didRequestPayment(vendingMachine, response.getAmount(), response.getCurrency(), response.getMerchant());
                }
            }

            @Override
            protected void handleError(Exception exception) {
                BluetoothLog.error("BCBluetoothManager", "Could not select product.");
                // The error state is set before disconnecting, so onDeviceDisconnected skips this
                // machine, and only didDropProduct reports the failure.
                vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                disconnect();
                if (listener != null) {
                    // Backend status errors reach the host unchanged; any other failure, such as
                    // the network, becomes the generic connection error.
                    listener.didDropProduct(exception instanceof BCRestBlueBuyStatusRestException ? exception
                            : new BCBluetoothException(context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    /** A product chosen or paid on a machine that is not ready for it: the host hears the connection error. */
    private void refuseProduct() {
        if (this.listener != null) {
            this.listener.didDropProduct(new BCBluetoothException(this.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
        }
    }

    void confirmPayment(final String barcode) {
        // The fields are read once on the main thread, so the worker uses this purchase's values
        // even if they change while it runs.
        final BCVendingMachineImpl vendingMachine = this.currentVendingMachine;
        final PaymentInitResponse payment = this.paymentInit;
        final boolean chosenInApp = this.productChosenInApp;
        if (vendingMachine == null || vendingMachine.getState() != BCVendingMachineState.PRODUCT_SELECTED) {
            // the selection timed out or failed and the link is closed: nothing is paid
            refuseProduct();
            return;
        }
        new BCBackgroundTask<Void, Void, byte[]>() {
            @Override
            protected byte[] handleBackground(Void... params) throws Exception {
                // The finalize endpoint follows where the product was chosen, both carrying the
                // payment token and the user's barcode.
                FinalizeResponse response = chosenInApp
                        ? restClient.finalizePurchaseProducts(vendingMachine.getSessionUuid(), payment.getToken(), barcode)
                        : restClient.finalizePayment(vendingMachine.getSessionUuid(), payment.getToken(), barcode);
                validateResponse(BCBluetoothManagerImpl.this, response);
                // A session id returned by the backend replaces the machine's, so later backend
                // calls use it.
                if (response.getSessionUuid() != null) {
                    vendingMachine.setSessionUuid(response.getSessionUuid());
                }
                // The backend's Base64 payload becomes the vend frame that handleResult writes to
                // the machine.
                return Base64.decode(response.getPayload(), Base64.DEFAULT);
            }

            @Override
            protected void handleResult(byte[] vendPayload) {
                // PAYMENT_DONE is set before sending, so the machine's answer frame goes to
                // EndSessionTask in onPayloadReceived. The timeout then covers the vend.
                vendingMachine.setState(BCVendingMachineState.PAYMENT_DONE);
                armTimeout();
                bluetoothConnection.sendPayload(vendPayload);
            }

            @Override
            protected void handleError(Exception exception) {
                BluetoothLog.error("BCBluetoothManager", "Could not finalize payment.");
                // The timeout is cancelled before the error state is set, so it does not also end
                // this failed purchase.
                cancelTimeout(BCBluetoothManagerImpl.this);
                vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                disconnect();
                if (listener != null) {
                    listener.didDropProduct(exception instanceof BCRestBlueBuyStatusRestException ? exception
                            : new BCBluetoothException(context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure)));
                }
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    void disconnect() {
        // The flag is set before the helper disconnects, so the disconnect event that follows
        // counts as requested and not as a lost link.
        this.disconnectRequested = true;
        this.bluetoothConnection.disconnect();
    }

    private void armTimeout() {
        // Removing first keeps at most one timeout pending, so each step gets a full
        // TIMEOUT_MILLIS from now.
        cancelTimeout(this);
        this.callbackHandler.postDelayed(this.timeoutRunnable, TIMEOUT_MILLIS);
    }

    static BCVendingMachineImpl getCurrentVendingMachine(BCBluetoothManagerImpl manager) {
        return manager.currentVendingMachine;
    }

    static void validateResponse(BCBluetoothManagerImpl manager, BaseResponse response) throws BCRestBlueBuyStatusRestException {
        // Only an error code of 0 passes. With code 5, a null message and status "X", the
        // exception carries (5, "X").
        if (response.getErrorCode() != 0) {
            throw new BCRestBlueBuyStatusRestException(response.getErrorCode(), response.getMessage() != null ? response.getMessage() : response.getStatus());
        }
    }

    static void cancelTimeout(BCBluetoothManagerImpl manager) {
        manager.callbackHandler.removeCallbacks(manager.timeoutRunnable);
    }

    // Events from BluetoothHelper

    void onDeviceFound(ScannedDevice device) {
        ArrayList<ScannedDevice> devices = new ArrayList<>();
        // One-element list; the false flag marks this as a single find, and not the end of the
        // scan.
        devices.add(device);
        // The serial executor runs scan tasks one after another in order, so a final scan task
        // runs after every find reported before it.
        new VendingMachineScanTask(this, devices, false).executeOnExecutor(BCBackgroundTask.SERIAL_EXECUTOR);
    }

    /**
     * Called at the end of a scan; the true flag marks the task as its final one.
     */
    void onScanFinished(ArrayList<ScannedDevice> foundDevices) {
        // copied, because the helper clears its list when the next scan starts
        new VendingMachineScanTask(this, new ArrayList<>(foundDevices), true).executeOnExecutor(BCBackgroundTask.SERIAL_EXECUTOR);
    }

    void onPermissionsMissing(String[] permissions) {
        // Dropped when no delegate is set.
        if (this.delegate != null) {
            this.delegate.onBluetoothPermissionMissing(permissions);
        }
    }

    void onBluetoothDisabled() {
        if (this.delegate != null) {
            // Bluetooth being off ends the scan: the delegate gets the machines found so far with
            // a connection error.
            this.delegate.didFinishScanForVendingMachines(this.vendingMachines, new BCBluetoothException(this.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
        }
    }

    void onDeviceNotCompatible(BluetoothDevice device) {
        BCVendingMachineImpl vendingMachine = this.currentVendingMachine;
        // Only a connect in progress counts; from SESSION_STARTED on, this event is ignored.
        if (vendingMachine != null && (vendingMachine.getState() == BCVendingMachineState.TRYING_TO_CONNECT || vendingMachine.getState() == BCVendingMachineState.CONNECTED)) {
            cancelTimeout(this);
            // The error state keeps the disconnect event that may follow from reporting the
            // failure a second time.
            vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
            if (this.listener != null) {
                this.listener.didConnectToVendingMachine(vendingMachine, new BCBluetoothException(this.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
            }
        }
    }

    void onDescriptorWriteFailed(BluetoothDevice device) {
        // A failed descriptor write is handled exactly like an incompatible device.
        onDeviceNotCompatible(device);
    }

    void onNotificationsEnabled(BluetoothGatt gatt) {
        // the descriptor write is still pending; onDeviceConnected follows
    }

    void onDeviceConnected(BluetoothGatt gatt) {
        BCVendingMachineImpl vendingMachine = this.currentVendingMachine;
        // A connect that arrives after the timeout or an error has changed the state is ignored.
        if (vendingMachine != null && vendingMachine.getState() == BCVendingMachineState.TRYING_TO_CONNECT) {
            vendingMachine.setState(BCVendingMachineState.CONNECTED);
            // the machine answers the connect payload with its welcome frame
            this.bluetoothConnection.sendPayload(vendingMachine.getConnectPayload());
        }
    }

    void onPayloadReceived(BluetoothGatt gatt, byte[] frame) {
        BCVendingMachineImpl vendingMachine = this.currentVendingMachine;
        // Frames before any connect are dropped.
        if (vendingMachine == null) {
            return;
        }
        switch (vendingMachine.getState()) {
            case CONNECTED:
                // The first frame after the connect payload, the machine's welcome frame, starts
                // the session.
                new StartSessionTask(this, vendingMachine, frame).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
                break;
            case APP_PRODUCT_SELECTION:
                // the product was chosen on the machine
                requestPayment(vendingMachine, 0, frame);
                break;
            case PAYMENT_DONE:
                // The machine's answer to the vend frame ends the session.
                new EndSessionTask(this, vendingMachine, frame).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
                break;
            // Frames in any other state, such as SESSION_STARTED or PRODUCT_SELECTED, are ignored.
            default:
                break;
        }
    }

    void onWriteError(BluetoothGatt gatt) {
        // ends the connect or the purchase as a timeout would
        cancelTimeout(this);
        // The pending post is removed first, so the timeout logic runs once, now, and not again
        // later.
        this.timeoutRunnable.run();
    }

    void onDeviceDisconnected(BluetoothGatt gatt) {
        BCVendingMachineImpl vendingMachine = this.currentVendingMachine;
        // after the payment the end-session task or the timeout still reports the drop
        if (vendingMachine != null && vendingMachine.getState() != BCVendingMachineState.VENDING_COMPLETE
                && vendingMachine.getState() != BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR
                && vendingMachine.getState() != BCVendingMachineState.PAYMENT_DONE) {
            // Saved before the state is overwritten, because the report depends on where the link
            // was lost.
            BCVendingMachineState lostIn = vendingMachine.getState();
            vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED);
            cancelTimeout(this);
            // a link the machine dropped is reported as a failed connect, or as a failed drop once a product is chosen
            if (this.listener != null && !this.disconnectRequested && lostIn != BCVendingMachineState.NOT_CONNECTED) {
                BCBluetoothException error = new BCBluetoothException(this.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed));
                if (lostIn == BCVendingMachineState.PRODUCT_SELECTED) {
                    this.listener.didDropProduct(error);
                } else {
                    this.listener.didConnectToVendingMachine(vendingMachine, error);
                }
            }
        }
    }
}
