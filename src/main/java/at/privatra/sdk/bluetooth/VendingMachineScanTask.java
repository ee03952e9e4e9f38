/*
 * Turns scanned devices into vending machine records for the manager and tells its delegate about
 * the outcome. handleBackground builds one record per device, either locally for devices flagged
 * as vending machines or from a REST lookup by device name, and appends those whose name is not
 * yet in manager.vendingMachines. handleResult then reports the whole list once the scan has
 * finished, or otherwise the newest entry when something was added. handleError reports the list
 * together with the exception through callbackHandler, but only for a finished scan.
 */
package at.privatra.sdk.bluetooth;

import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class VendingMachineScanTask extends BCBackgroundTask<Void, Void, Boolean> {
    final List<ScannedDevice> machines;
    final boolean scanFinished;
    final BCBluetoothManagerImpl manager;

    VendingMachineScanTask(BCBluetoothManagerImpl manager, ArrayList<ScannedDevice> scannedVendingMachines, boolean finished) {
        this.manager = manager;
        this.machines = scannedVendingMachines;
        this.scanFinished = finished;
    }

    @Override
    protected final Boolean handleBackground(Void... params) throws Exception {
        boolean foundNewVendingMachine = false;

        if (this.machines != null && this.machines.size() > 0) {
            BluetoothLog.info("BCBluetoothManager", String.format(Locale.US, "Loading vending machine information via REST for %d devices.", this.machines.size()));

            // Load the remaining information for each device via REST.
            for (ScannedDevice scannedDevice : this.machines) {
                BCVendingMachineImpl vendingMachine = null;

                // Flagged devices need no lookup: they get a locally built disconnect message, a
                // disabled connection and the device name without its first two characters as
                // identifier, so "BB1234" gives "1234".
                if (scannedDevice.isVendingMachine()) {
                    vendingMachine = new BCVendingMachineImpl();
                    vendingMachine.setDevice(scannedDevice.getDevice());
                    vendingMachine.setRssi(scannedDevice.getRssi());
                    vendingMachine.disconnectPayload = BCBluetoothPayloadUtil.buildMessage(BCBluetoothPayloadUtil.MessageID.DISCONNECT, null, false);

                    vendingMachine.disableConnection();
                    vendingMachine.setIdentifier(scannedDevice.getDevice().getName().substring(2));
                } else {
                    try {
                        // A failure in this lookup is logged instead of ending the task, and the
                        // loop goes on with the remaining devices.
                        VendingMachineResponse response = this.manager.restClient.getVendingMachine(scannedDevice.getDevice().getName());
                        BCBluetoothManagerImpl.validateResponse(this.manager, response);

                        // creating basic info for the machine
                        vendingMachine = response.getVendingMachine();
                        vendingMachine.setDevice(scannedDevice.getDevice());
                        vendingMachine.setRssi(scannedDevice.getRssi());

                        if (response.getAbortPayload() != null) {
                            // The abort payload is decoded only when the response carries one,
                            // while the connect payload is always decoded.
                            vendingMachine.disconnectPayload = Base64.decode(response.getAbortPayload(), Base64.DEFAULT);
                        }

                        vendingMachine.setConnectPayload(Base64.decode(response.getPayload(), Base64.DEFAULT));
                    } catch (Exception ex) {
                        BluetoothLog.error("BCBluetoothManager", "Error while loading information for vending machine.");
                    }
                }

                if (vendingMachine != null) {
                    // only add this new vending machine if we do not have it yet

                    boolean found = false;
                    // Duplicates are matched by device name across all known machines, so a device
                    // found in an earlier scan is not added a second time.
                    for (BCVendingMachine knownMachine : this.manager.vendingMachines) {
                        if (((BCVendingMachineImpl) knownMachine).getDevice().getName().compareTo(vendingMachine.getDevice().getName()) != 0) {
                            continue;
                        }

                        found = true;
                        break;
                    }

                    if (!found) {
                        vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED);
                        this.manager.vendingMachines.add(vendingMachine);
                        foundNewVendingMachine = true;
                    }
                }
            }
        }

        return Boolean.valueOf(foundNewVendingMachine);
    }

    @Override
    protected final void handleError(Exception ex) {
        this.manager.callbackHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (VendingMachineScanTask.this.manager.delegate != null) {
                    if (VendingMachineScanTask.this.scanFinished) {
                        VendingMachineScanTask.this.manager.delegate.didFinishScanForVendingMachines(VendingMachineScanTask.this.manager.vendingMachines, ex);
                    }
                }
            }
        });
    }

    @Override
    protected final void handleResult(Boolean foundNewVendingMachine) {
        if (this.manager.delegate != null) {
            if (this.scanFinished) {
                this.manager.delegate.didFinishScanForVendingMachines(this.manager.vendingMachines, null);
            } else if (foundNewVendingMachine.booleanValue() && this.manager.vendingMachines.size() > 0) {
                // The last list element is reported, so when one run adds several machines, only
                // the newest one reaches didFindVendingMachine.
                this.manager.delegate.didFindVendingMachine(this.manager.vendingMachines.get(this.manager.vendingMachines.size() - 1));
            }
        }
    }
}
