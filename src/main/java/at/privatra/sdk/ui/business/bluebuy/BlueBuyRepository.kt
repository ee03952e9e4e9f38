/*
 * Defines what the BlueBuy screens observe and call: three observable states for scan results,
 * scan progress and the connected machine, plus commands that take a session from scanning through
 * connecting and product selection to disconnecting.
 */
package at.privatra.sdk.ui.business.bluebuy

import at.privatra.sdk.bluetooth.BCVendingMachine
import at.privatra.sdk.ui.utils.rx.Nullable
import io.reactivex.rxjava3.core.Observable

/**
 * Scans for BlueBuy vending machines, connects to one and buys a product. The payment request,
 * success and errors are posted as BCUiBluebuyViewEvents; the card screen shows the payment and
 * its accept action pays with the current card's barcode.
 */
internal interface BlueBuyRepository {
    /**
     * The machines found by the current scan.
     */
    val vendingMachines: Observable<List<BCVendingMachine>>
    /**
     * Emits true while a scan is in progress and false otherwise.
     */
    val isScanning: Observable<Boolean>

    /**
     * The connected machine (its products are listed), or null.
     */
    val connectedMachine: Observable<Nullable<BCVendingMachine>>

    fun isBluetoothSupported(): Boolean
    fun startScan()
    fun stopScan()
    fun connect(vendingMachine: BCVendingMachine)
    fun selectProduct(productId: Int)
    fun disconnect()
}
