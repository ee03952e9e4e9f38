package at.privatra.sdk.ui.injection

import android.app.Application

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewModel

class SettingsViewModelFactory : (ge.a_2, de.a_2) -> ViewModel {

    override fun invoke(scope: ge.a_2, parameters: de.a_2): ViewModel {
        // Builds a new BCUiSettingsViewModel per call from the Application and three repositories;
        // each cast throws on a null or differently typed result from the scope.
        return BCUiSettingsViewModel(
            app = scope.f(Application::class, null, null) as Application,
            notificationRepository = scope.f(NotificationRepository::class, null, null) as NotificationRepository,
            providerRepository = scope.f(ProviderRepository::class, null, null) as ProviderRepository,
            settingsRepository = scope.f(SettingsRepository::class, null, null) as SettingsRepository,
        )
    }
}
