/*
 * Creates a web view model on each call from the settings, notification and provider repositories
 * in the given Koin scope, and ignores the parameters holder.
 */
package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.webview.BCUiWebViewViewModel

class WebViewViewModelFactory : (Scope, ParametersHolder) -> ViewModel {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // Lookups run in the written order, settings first, so a failure there leaves the other
        // two repositories unrequested and nothing is returned.
        return BCUiWebViewViewModel(
            settingsRepository = scope.get(SettingsRepository::class, null, null),
            notificationRepository = scope.get(NotificationRepository::class, null, null),
            providerRepository = scope.get(ProviderRepository::class, null, null),
        )
    }
}
