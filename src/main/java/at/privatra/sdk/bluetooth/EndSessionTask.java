/*
 * Runs the end-session call for one machine. On success the machine moves to VENDING_COMPLETE; on
 * failure it moves to the error state and is disconnected. A machine in PAYMENT_DONE has its vend
 * reported through didDropProduct either way.
 */
package at.privatra.sdk.bluetooth;

import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;

/**
 * Ends the backend session. It then writes the end-session payload returned by the backend, if it
 * returned one, to the machine.
 */
final class EndSessionTask extends BCBackgroundTask<Void, Void, Void> {
    final BCBluetoothManagerImpl manager;
    final byte[] payload;
    final BCVendingMachineImpl vendingMachine;

    EndSessionTask(BCBluetoothManagerImpl manager, BCVendingMachineImpl vendingMachine, byte[] payload) {
        super();
        this.manager = manager;
        this.vendingMachine = vendingMachine;
        this.payload = payload;
    }

    @Override
    protected final Void handleBackground(Void... params) throws Exception {
        EndSessionResponse endSession = this.manager.restClient.endSession(this.vendingMachine.getSessionUuid(), Base64.encodeToString(this.payload, Base64.DEFAULT));
        // An exception from the request, the parsing or this check ends the method before the
        // timeout is cancelled or the state changes.
        BCBluetoothManagerImpl.validateResponse(this.manager, endSession);
        BCBluetoothManagerImpl.cancelTimeout(this.manager);
        // Only a machine still in PAYMENT_DONE gets the success callback with a null error. This
        // must happen before the state is overwritten below.
        if (this.vendingMachine.getState() == BCVendingMachineState.PAYMENT_DONE && this.manager.listener != null) {
            this.manager.listener.didDropProduct(null);
        }
        this.vendingMachine.setState(BCVendingMachineState.VENDING_COMPLETE);
        if (endSession.getPayload() != null) {
            // The returned text is decoded back to bytes, stored on the machine, and then written
            // to it over the Bluetooth connection.
            this.vendingMachine.setEndSessionPayload(Base64.decode(endSession.getPayload(), Base64.DEFAULT));
            this.manager.bluetoothConnection.sendPayload(this.vendingMachine.getEndSessionPayload());
        }
        return null;
    }

    @Override
    protected final void handleError(Exception exception) {
        BluetoothLog.error("BCBluetoothManager", "Could not end session.");
        BCBluetoothManagerImpl.cancelTimeout(this.manager);
        // The state is read before it is overwritten, because the listener hears of a failed vend
        // only when payment had already been made.
        boolean paymentDone = this.vendingMachine.getState() == BCVendingMachineState.PAYMENT_DONE;
        this.vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
        this.manager.disconnect();
        if (paymentDone && this.manager.listener != null) {
            this.manager.listener.didDropProduct(new BCBluetoothException(this.manager.context.getString(R.string.privatra_sdk_bluetooth_error_vend_failure)));
        }
    }

    /**
     * Nothing to do here; all success handling happens in handleBackground.
     */
    @Override
    protected final void handleResult(Void result) {
    }
}
