package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.webview.BCUiWebViewViewModel

class WebViewViewModelFactory : (ge.a_2, de.a_2) -> ViewModel {

    override fun invoke(scope: ge.a_2, parameters: de.a_2): ViewModel {
        // Argument names, not positions, bind these values, so reordering these lines leaves the
        // constructor call valid but changes the order in which the scope is queried.
        return BCUiWebViewViewModel(
            settingsRepository = scope.f(SettingsRepository::class, null, null) as SettingsRepository,
            notificationRepository = scope.f(NotificationRepository::class, null, null) as NotificationRepository,
            providerRepository = scope.f(ProviderRepository::class, null, null) as ProviderRepository,
        )
    }
}
