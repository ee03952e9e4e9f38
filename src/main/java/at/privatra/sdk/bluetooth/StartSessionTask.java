/*
 * Runs the start-session call for a machine that has just connected, stores the returned session
 * and products, and tells the listener whether the connection succeeded. Success takes two steps.
 * handleBackground moves CONNECTED to SESSION_STARTED, and handleResult then moves SESSION_STARTED
 * to APP_PRODUCT_SELECTION and reports a null error. On failure, handleError sets the error state,
 * disconnects and reports an exception.
 */
package at.privatra.sdk.bluetooth;

import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;

final class StartSessionTask extends BCBackgroundTask<Void, Void, Void> {
    final BCBluetoothManagerImpl manager;
    final byte[] payload;
    final BCVendingMachineImpl vendingMachine;

    @Override
    protected final Void handleBackground(Void... params) throws Exception {
        // Base64.DEFAULT, so the encoded payload may contain line breaks.
        String encodedPayload = Base64.encodeToString(this.payload, Base64.DEFAULT);
        StartSessionResponse startSession = this.manager.restClient.startSession(this.vendingMachine.getDevice().getName(), encodedPayload);
        BCBluetoothManagerImpl.validateResponse(this.manager, startSession);
        BCBluetoothManagerImpl.cancelTimeout(this.manager);
        // If the state is no longer CONNECTED, for example after ConnectTimeoutRunnable set
        // NOT_CONNECTED_DUE_TO_ERROR, the session data is dropped rather than overwriting that
        // failure.
        if (this.vendingMachine.getState() == BCVendingMachineState.CONNECTED) {
            this.vendingMachine.setSessionUuid(startSession.getSessionUuid());
            this.vendingMachine.setProducts(startSession.getProducts());
            this.vendingMachine.setState(BCVendingMachineState.SESSION_STARTED);
        }
        return null;
    }

    @Override
    protected final void handleError(Exception exception) {
        BluetoothLog.error("BCBluetoothManager", "Could not start session with vending machine.");
        // The machine is marked failed and disconnected before the listener is called, so the
        // callback sees the final state.
        this.vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
        this.manager.disconnect();
        if (this.manager.listener != null) {
            // Status errors from the backend are passed on as they are, anything else as a generic failure
            if (!(exception instanceof BCRestBlueBuyStatusRestException)) {
                exception = new BCBluetoothException(this.manager.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed));
            }
            this.manager.listener.didConnectToVendingMachine(this.vendingMachine, exception);
        }
    }

    @Override
    protected final void handleResult(Void result) {
        // Without a listener the machine stays in SESSION_STARTED and no callback is made.
        if (this.manager.listener != null && this.vendingMachine.getState() == BCVendingMachineState.SESSION_STARTED) {
            this.vendingMachine.setState(BCVendingMachineState.APP_PRODUCT_SELECTION);
            this.manager.listener.didConnectToVendingMachine(this.vendingMachine, null);
        }
    }

    StartSessionTask(BCBluetoothManagerImpl manager, BCVendingMachineImpl vendingMachine, byte[] payload) {
        this.manager = manager;
        this.payload = payload;
        this.vendingMachine = vendingMachine;
    }
}
