package at.privatra.sdk.ui.injection

import android.app.Application

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.legal.BCUiLegalViewModel
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService

class LegalViewModelFactory : (ge.a_2, de.a_2) -> ViewModel {

    override fun invoke(scope: ge.a_2, parameters: de.a_2): ViewModel {
        // Two view services sit beside the settings repository here; a failed cast on any of them
        // stops construction before the view model exists.
        return BCUiLegalViewModel(
            app = scope.f(Application::class, null, null) as Application,
            repository = scope.f(SettingsRepository::class, null, null) as SettingsRepository,
            pinService = scope.f(PinService::class, null, null) as PinService,
            progressService = scope.f(ProgressService::class, null, null) as ProgressService
        )
    }
}
