package at.privatra.sdk.ui.injection

import android.app.Application

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.legal.BCUiLegalViewModel
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService

class LegalViewModelFactory : (Scope, ParametersHolder) -> ViewModel {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // Two view services sit beside the settings repository here; a failed lookup on any of them
        // stops construction before the view model exists.
        return BCUiLegalViewModel(
            app = scope.get(Application::class, null, null),
            repository = scope.get(SettingsRepository::class, null, null),
            pinService = scope.get(PinService::class, null, null),
            progressService = scope.get(ProgressService::class, null, null)
        )
    }
}
