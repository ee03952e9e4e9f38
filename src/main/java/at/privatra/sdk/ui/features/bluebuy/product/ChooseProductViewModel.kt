/*
 * Holds the connected machine's products, which the step fragment sets before it reads labels and
 * ids by position.
 */
package at.privatra.sdk.ui.features.bluebuy.product

import androidx.lifecycle.ViewModel
import at.privatra.sdk.bluetooth.BCVendingMachineProductImpl
import at.privatra.sdk.ui.business.notification.NotificationRepository

/**
 * The products of the connected vending machine, as the product step lists them.
 */
internal class ChooseProductViewModel(private val notificationRepository: NotificationRepository) : ViewModel() {
    var products: List<BCVendingMachineProductImpl> = emptyList()

    /**
     * A product without a name is labelled by its id, so id 7 shows as "7".
     */
    fun titles(): List<String> = products.map { it.name ?: it.id.toString() }

    /**
     * index must lie within products, otherwise the list access throws IndexOutOfBoundsException.
     */
    fun productId(index: Int): Int = products[index].id
}
