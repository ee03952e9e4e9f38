package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewViewModel
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.review.ReviewService

class VasWebViewViewModelFactory : (ge.a_2, de.a_2) -> ViewModel {

    override fun invoke(scope: ge.a_2, parameters: de.a_2): ViewModel {
        // The provider repository is written last yet bound by name; lookups run top to bottom, so
        // a throwing cast on the device or review service leaves the later ones unrequested.
        return BCUiVasWebViewViewModel(
            settingsRepository = scope.f(SettingsRepository::class, null, null) as SettingsRepository,
            notificationRepository = scope.f(NotificationRepository::class, null, null) as NotificationRepository,
            deviceService = scope.f(DeviceService::class, null, null) as DeviceService,
            reviewService = scope.f(ReviewService::class, null, null) as ReviewService,
            providerRepository = scope.f(ProviderRepository::class, null, null) as ProviderRepository,
        )
    }
}
