package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewViewModel
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.review.ReviewService

class VasWebViewViewModelFactory : (Scope, ParametersHolder) -> ViewModel {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // The provider repository is written last yet bound by name; lookups run top to bottom, so
        // a throwing lookup on the device or review service leaves the later ones unrequested.
        return BCUiVasWebViewViewModel(
            settingsRepository = scope.get(SettingsRepository::class, null, null),
            notificationRepository = scope.get(NotificationRepository::class, null, null),
            deviceService = scope.get(DeviceService::class, null, null),
            reviewService = scope.get(ReviewService::class, null, null),
            providerRepository = scope.get(ProviderRepository::class, null, null),
        )
    }
}
