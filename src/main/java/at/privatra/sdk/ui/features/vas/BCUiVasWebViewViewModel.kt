/*
 * Implements VasWebViewCallback for the VAS page. Each request becomes a BCUiVasWebViewEvent on
 * the notification repository, a device or review service call, a settings write, or a value on a
 * relay. The relays serve answers that need the view: shareRequest opens a share chooser, location
 * goes back into the page, and navigationVisible shows or hides the bottom sheet's navigation.
 */
package at.privatra.sdk.ui.features.vas

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.review.ReviewService
import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.PublishRelay

/**
 * Carries out the VAS page's requests: most become BCUiVasWebViewEvents for the payment screen;
 * sound, vibration and review go to the device and review services.
 */
internal class BCUiVasWebViewViewModel(
    private val settingsRepository: SettingsRepository,
    private val notificationRepository: NotificationRepository,
    private val deviceService: DeviceService,
    private val reviewService: ReviewService,
    private val providerRepository: ProviderRepository,
) : ViewModel(), VasWebViewCallback {

    /**
     * Set by the fragment in setUpWebView and copied into every payment event.
     */
    var isOverlayWebView = false
    val shareRequest = PublishRelay.create<String>()
    val location = PublishRelay.create<Pair<Double, Double>>()
    /**
     * Starts as true and replays its last value, so a view that subscribes later still gets the
     * current state.
     */
    val navigationVisible = BehaviorRelay.createDefault(true)

    fun onError() = notificationRepository.post(BCUiVasWebViewEventOnError)

    override fun onPayment(paymentParams: String) =
        notificationRepository.post(BCUiVasWebViewEventOnPayment(paymentParams, isOverlayWebView))

    /**
     * A missing card provider, or an exception from it, both answer false, so the page gets a
     * plain Boolean in either case.
     */
    override fun getCanPay(): Boolean = try {
        providerRepository.cardProvider?.canPay ?: false
    } catch (e: Exception) {
        false
    }

    override fun onVibrate() = deviceService.vibrate()

    override fun loadExternalBrowser(url: String) = notificationRepository.post(BCUiVasWebViewEventOnLoad(url, true))

    override fun onLoad(url: String) = notificationRepository.post(BCUiVasWebViewEventOnLoad(url, false))

    override fun onOverlayWebView(url: String, title: String?, heightInPercent: Int, options: String?, miniAppId: String?) =
        notificationRepository.post(BCUiVasWebViewEventOnOverlayWebView(url, title, heightInPercent, options, miniAppId))

    override fun setMiniAppId(id: String) = settingsRepository.setMiniAppId(id)

    override fun onClose() = notificationRepository.post(BCUiVasWebViewEventOnClose)

    override fun share(content: String) = shareRequest.accept(content)

    override fun requestReview() = reviewService.requestReview()

    override fun onScanner() = notificationRepository.post(BCUiVasWebViewEventOnScanner)

    override fun onSound(soundType: String) = deviceService.playSound(soundType)

    override fun hideNavigationOfCurrentBottomSheet() = navigationVisible.accept(false)

    override fun showNavigationOfCurrentBottomSheet() = navigationVisible.accept(true)

    override fun onRequestLocation() {
        // Only a successful fix is passed on. The failure callback does nothing, and without a
        // location provider no answer ever comes.
        providerRepository.locationProvider?.getLocation({ location.accept(it.latitude to it.longitude) }, {})
    }

    override fun onOnboarding() = notificationRepository.post(BCUiVasWebViewEventOnOnboarding)

    override fun getLoyaltyData(): String? = null
}
