/*
 * Turns a closed bottom sheet into a close event on the notification repository, passing the tag
 * through unchanged, including null.
 */
package at.privatra.sdk.ui.features.bottomsheet

import android.app.Application
import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.notification.NotificationRepository

/**
 * A bottom sheet's model: reports each closed sheet with its tag.
 */
internal class BottomSheetViewModel(
    private val application: Application,
    private val notificationRepository: NotificationRepository,
) : ViewModel() {
    fun onClose(tag: String?) = notificationRepository.post(BottomSheetViewEventOnClose(tag))
}
