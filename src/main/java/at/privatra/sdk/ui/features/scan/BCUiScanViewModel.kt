/*
 * Turns scan-screen input into notifications: codes, errors, close taps and BlueBuy taps each post
 * an event. The BlueBuy button's visibility comes from the config's enableBlueBuy.
 */
package at.privatra.sdk.ui.features.scan

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository

/**
 * The scanner: posts the first decoded code (the payment screen sends it to the backend), closing,
 * decoder errors and the BlueBuy button (shown when BlueBuy is enabled).
 */
internal class BCUiScanViewModel(
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    /**
     * Latches after the first code for the life of this view model, so later decoder callbacks
     * post nothing.
     */
    private var scanned = false

    val showBluetoothButton: Boolean get() = settingsRepository.config.enableBlueBuy

    fun onCode(code: String) {
        if (scanned) return
        scanned = true
        notificationRepository.post(BCUiScanViewEventOnScan(code))
    }

    /**
     * Errors are not latched, so each one is posted.
     */
    fun onError(error: BCUiError) = notificationRepository.post(BCUiScanViewEventOnError(error))

    fun onClose() = notificationRepository.post(BCUiScanViewEventOnClose)

    fun onBluetoothButton() = notificationRepository.post(BCUiScanViewEventOnBluetoothButton)
}
