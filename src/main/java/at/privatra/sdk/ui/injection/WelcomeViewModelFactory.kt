package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeViewModel
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService

class WelcomeViewModelFactory : (Scope, ParametersHolder) -> ViewModel {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // Both dependencies come from the given scope on each call; a null or mismatched result
        // makes the lookup throw.
        return BCUiWelcomeViewModel(
            repository = scope.get(SettingsRepository::class, null, null),
            pinService = scope.get(PinService::class, null, null),
        )
    }
}
