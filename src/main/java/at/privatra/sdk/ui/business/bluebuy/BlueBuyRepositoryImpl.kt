/*
 * Turns the bluetooth SDK's callbacks into relay updates and view events. The repository registers
 * itself as the manager's callback when a scan starts, and as the machine's callback on connect.
 * Scan results, scan state and the connected machine live in BehaviorRelays, so late subscribers
 * get the latest value at once. paymentData links a payment request to any later error.
 */
package at.privatra.sdk.ui.business.bluebuy

import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.bluetooth.BCVendingMachine
import at.privatra.sdk.bluetooth.BCVendingMachineCallback
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BCUiBluebuyPaymentData
import at.privatra.sdk.ui.business.models.BCUiGenericError
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnError
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnRequestPayment
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnSuccess
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.Nullable
import com.jakewharton.rxrelay3.BehaviorRelay
import org.koin.core.component.inject

/**
 * The bluetooth manager is resolved on first use: it exists only once the host initialised it.
 */
internal class BlueBuyRepositoryImpl(
    private val notificationRepository: NotificationRepository,
    private val cardRepository: CardRepository,
) : BlueBuyRepository, KoinComponent, BCBluetoothManager.BCBluetoothManagerCallback, BCVendingMachineCallback {
    private val bluetoothManager: BCBluetoothManager by inject()
    override val vendingMachines = BehaviorRelay.createDefault<List<BCVendingMachine>>(emptyList())
    override val isScanning = BehaviorRelay.createDefault(false)
    override val connectedMachine = BehaviorRelay.createDefault(Nullable<BCVendingMachine>(null))
    /**
     * Set when a machine requests payment and cleared once it reports a drop, so errors in between
     * carry it.
     */
    private var paymentData: BCUiBluebuyPaymentData? = null

    /**
     * False also while the host has not initialised the bluetooth SDK.
     */
    override fun isBluetoothSupported(): Boolean = try {
        bluetoothManager.hardwareSupportsBluetooth()
    } catch (e: Exception) {
        false
    }

    override fun startScan() {
        // Clears the previous scan's list first, and registers the callback before starting so no
        // early result is missed.
        vendingMachines.accept(emptyList())
        isScanning.accept(true)
        bluetoothManager.setCallback(this)
        bluetoothManager.startScanForVendingMachines()
    }

    override fun stopScan() {
        // isScanning is reset by didFinishScanForVendingMachines or onBluetoothPermissionMissing,
        // not here.
        bluetoothManager.stopScanForVendingMachines()
    }

    override fun connect(vendingMachine: BCVendingMachine) {
        // The outcome arrives later in didConnectToVendingMachine.
        vendingMachine.connect(this)
    }

    override fun selectProduct(productId: Int) {
        connectedMachine.value?.value?.selectProduct(productId)
    }

    override fun disconnect() {
        // The machine is disconnected before the state is cleared; with no connected machine, only
        // the clearing happens.
        connectedMachine.value?.value?.disconnect()
        connectedMachine.accept(Nullable(null))
    }

    override fun didFindVendingMachine(vendingMachine: BCVendingMachine) {
        // Appends without removing duplicates, so a machine reported twice is listed twice until
        // the final list replaces it.
        vendingMachines.accept(vendingMachines.value.orEmpty() + vendingMachine)
    }

    override fun didFinishScanForVendingMachines(vendingMachineList: List<BCVendingMachine>, error: Exception?) {
        // The manager's final list replaces the one built up step by step, copied so later changes
        // to its list do not reach the relay.
        vendingMachines.accept(vendingMachineList.toList())
        isScanning.accept(false)
        error?.let { postError(it) }
    }

    override fun onBluetoothPermissionMissing(missingPermissions: Array<String>) {
        isScanning.accept(false)
        postError(Exception("Missing permissions: ${missingPermissions.joinToString()}"))
    }

    override fun didConnectToVendingMachine(vendingMachine: BCVendingMachine, error: Exception?) {
        if (error == null) {
            connectedMachine.accept(Nullable(vendingMachine))
        } else {
            connectedMachine.accept(Nullable(null))
            postError(error)
        }
    }

    /**
     * Shown as a payment on the current card: accepting pays with its barcode, cancelling ends the
     * session.
     */
    override fun didRequestPayment(vendingMachine: BCVendingMachine, amount: Int, currency: String?, merchant: String?) {
        // The merchant falls back to the machine name. The barcode is fetched when the user
        // accepts, not when the request arrives; with no barcode, an error is posted instead of
        // paying.
        val data = BCUiBluebuyPaymentData(amount, currency, merchant ?: vendingMachine.name, onAccept = {
            val barcode = cardRepository.getCurrentBarcode()
            if (barcode != null) vendingMachine.confirmPayment(barcode) else postError(Exception("No barcode loaded"))
        }, onCancel = { disconnect() })
        paymentData = data
        notificationRepository.post(BCUiBluebuyViewEventOnRequestPayment(data))
    }

    override fun didDropProduct(error: Exception?) {
        if (error == null) notificationRepository.post(BCUiBluebuyViewEventOnSuccess) else postError(error)
        // Cleared after posting, so an error event still carries the payment; the connected state
        // is cleared without calling disconnect on the machine.
        paymentData = null
        connectedMachine.accept(Nullable(null))
    }

    private fun postError(error: Exception) {
        // error.message may be null, and paymentData is null outside a payment.
        notificationRepository.post(BCUiBluebuyViewEventOnError(BCUiGenericError(error.message), paymentData))
    }
}
