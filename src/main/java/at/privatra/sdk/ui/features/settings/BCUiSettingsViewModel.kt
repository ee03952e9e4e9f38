package at.privatra.sdk.ui.features.settings

import android.app.Application
import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnOpenPinView
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnSdkResetClicked

/**
 * The settings menu: change PIN, the host's extra items (opened as web pages), and SDK reset.
 */
internal class BCUiSettingsViewModel(
    private val app: Application,
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    class Item(val title: String, val action: () -> Unit)

    val items: List<Item>
        get() = listOf(Item(app.getString(R.string.bcui_settings_changePin)) {
            notificationRepository.post(BCUiPaymentViewEventOnOpenPinView(changePin = true))
        }) + providerRepository.settingsProvider?.customSettings.orEmpty().map { item ->
            Item(item.title ?: "") { notificationRepository.post(BCUiSettingsViewEventOnLoad(item.title, item.url ?: "")) }
        } + Item(app.getString(R.string.bcui_settings_resetApp)) {
            notificationRepository.post(BCUiPaymentViewEventOnSdkResetClicked)
        }
}
