/*
 * Holds the chooser's title and item list, and turns a selection into a posted notification event.
 */
package at.privatra.sdk.ui.features.genericchooser

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import com.jakewharton.rxrelay3.BehaviorRelay

internal class GenericChooserViewModel(
    private val notificationRepository: NotificationRepository
) : ViewModel() {
    var title: String? = null
    /**
     * Starts with an empty list, so a new subscriber gets the latest list at once. `update` stores
     * a null list as empty.
     */
    val items: BehaviorRelay<List<GenericChooserModel>> = BehaviorRelay.createDefault(emptyList<GenericChooserModel>())

    fun onSelected(index: Int) {
        notificationRepository.post(GenericChooserViewEventOnSelected(index))
    }

    fun update(list: List<GenericChooserModel>?) {
        items.accept(list ?: emptyList())
    }
}
