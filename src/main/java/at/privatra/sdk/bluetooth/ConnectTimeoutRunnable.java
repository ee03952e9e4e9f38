/*
 * Handles a connection or vend that ran out of time. It reads the manager's current vending
 * machine and, depending on how far that machine got, marks it failed, disconnects and reports the
 * failure to the listener.
 */
package at.privatra.sdk.bluetooth;

final class ConnectTimeoutRunnable implements Runnable {
    final BCBluetoothManagerImpl manager;

    @Override
    public final void run() {
        BCVendingMachineImpl vendingMachine = BCBluetoothManagerImpl.getCurrentVendingMachine(this.manager);
        if (vendingMachine != null) {
            // A null machine or any state not listed is left alone, so a machine that
            // StartSessionTask already moved to SESSION_STARTED is not failed.
            switch (vendingMachine.getState()) {
                case TRYING_TO_CONNECT:
                case CONNECTED:
                    // The exception is built only to log its message; the listener gets a separate
                    // one with the localized connection-failed text.
                    BluetoothLog.error("BCBluetoothManager", new BCBluetoothException("Could not connect to vending machine: Timeout reached. Probably we did not receive welcome packet from vending machine.").getLocalizedMessage());
                    vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                    this.manager.disconnect();
                    if (this.manager.listener != null) {
                        this.manager.listener.didConnectToVendingMachine(vendingMachine, new BCBluetoothException(this.manager.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
                        return;
                    }
                    return;
                case PRODUCT_SELECTED:
                // A product was chosen or paid for, so the failure goes to didDropProduct instead
                // of the connect callback.
                case PAYMENT_DONE:
                    vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                    this.manager.disconnect();
                    if (this.manager.listener != null) {
                        this.manager.listener.didDropProduct(new BCBluetoothException(this.manager.context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure)));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    ConnectTimeoutRunnable(BCBluetoothManagerImpl manager) {
        this.manager = manager;
    }
}
