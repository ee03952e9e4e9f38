package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.scan.BCUiScanViewModel

class ScanViewModelFactory : (ge.a_2, de.a_2) -> ViewModel {

    override fun invoke(scope: ge.a_2, parameters: de.a_2): ViewModel {
        // Same three repositories as the web view factory, in a different written order; named
        // arguments keep each bound to the right constructor parameter.
        return BCUiScanViewModel(
            notificationRepository = scope.f(NotificationRepository::class, null, null) as NotificationRepository,
            providerRepository = scope.f(ProviderRepository::class, null, null) as ProviderRepository,
            settingsRepository = scope.f(SettingsRepository::class, null, null) as SettingsRepository,
        )
    }
}
