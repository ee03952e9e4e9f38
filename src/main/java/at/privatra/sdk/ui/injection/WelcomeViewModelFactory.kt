package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeViewModel
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService

class WelcomeViewModelFactory : (ge.a_2, de.a_2) -> ViewModel {

    override fun invoke(scope: ge.a_2, parameters: de.a_2): ViewModel {
        // Both dependencies come from the given scope on each call; a null or mismatched result
        // makes the cast throw.
        return BCUiWelcomeViewModel(
            repository = scope.f(SettingsRepository::class, null, null) as SettingsRepository,
            viewService = scope.f(PinService::class, null, null) as PinService,
        )
    }
}
