/*
 * Builds the main privatra view model for Koin. All ten constructor arguments are resolved from
 * the scope by their declared types, and the parameter holder is never read.
 */
package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object BCUiPrivatraViewModelDefinition : (Scope, ParametersHolder) -> ViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // The lifecycle observer, onboarding service and pin service are registered as singletons
        // in ServiceModule, so every view model built here shares those instances.
        return BCUiPrivatraViewModel(
            application = scope.get(),
            cardRepository = scope.get(),
            notificationRepository = scope.get(),
            settingsRepository = scope.get(),
            pinRepository = scope.get(),
            settingsProvider = scope.get(),
            cardProvider = scope.get(),
            onboardingService = scope.get(),
            pinService = scope.get(),
            lifecycleObserver = scope.get(),
        )
    }
}
