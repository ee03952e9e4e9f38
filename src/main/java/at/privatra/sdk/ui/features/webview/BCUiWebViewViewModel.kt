/*
 * Each method posts one event to the notification repository and returns at once.
 * BCUiWebViewFragmentImpl calls onError for main-frame load errors and onTitle whenever the page
 * reports a title.
 */
package at.privatra.sdk.ui.features.webview

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.models.BCUiGenericError
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository

/**
 * Posts what the web view reports: page errors, title changes and closing.
 */
internal class BCUiWebViewViewModel(
    private val settingsRepository: SettingsRepository,
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository,
) : ViewModel() {

    /**
     * The description may be null; it is passed into the error unchanged.
     */
    fun onError(description: String?) = notificationRepository.post(BCUiWebViewEventOnError(BCUiGenericError(description)))

    fun onTitle(title: String) = notificationRepository.post(BCUiWebViewEventOnTitleUpdated(title))

    fun onClose() = notificationRepository.post(BCUiWebViewEventOnClose)
}
