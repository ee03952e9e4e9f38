package at.privatra.sdk.ui.injection

import android.app.Application

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewModel

class SettingsViewModelFactory : (Scope, ParametersHolder) -> ViewModel {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // Builds a new BCUiSettingsViewModel per call from the Application and three repositories;
        // each lookup throws on a null or differently typed result from the scope.
        return BCUiSettingsViewModel(
            app = scope.get(Application::class, null, null),
            notificationRepository = scope.get(NotificationRepository::class, null, null),
            providerRepository = scope.get(ProviderRepository::class, null, null),
            settingsRepository = scope.get(SettingsRepository::class, null, null),
        )
    }
}
