/*
 * Builds a scan view model from three repositories resolved by type from the Koin scope passed to
 * invoke; unlike most factories here, it needs no Application.
 */
package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.scan.BCUiScanViewModel

class ScanViewModelFactory : (Scope, ParametersHolder) -> ViewModel {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // The parameters are ignored and a new instance is returned on each call, with the lookups
        // run top to bottom.
        return BCUiScanViewModel(
            notificationRepository = scope.get(NotificationRepository::class, null, null),
            providerRepository = scope.get(ProviderRepository::class, null, null),
            settingsRepository = scope.get(SettingsRepository::class, null, null),
        )
    }
}
