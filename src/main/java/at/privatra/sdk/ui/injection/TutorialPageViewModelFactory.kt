/*
 * Returns a new tutorial page view model on every call, taking nothing from the scope or the
 * parameters it is given.
 */
package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import at.privatra.sdk.ui.features.tutorial.page.TutorialPageViewModel

class TutorialPageViewModelFactory : (Scope, ParametersHolder) -> ViewModel {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        return TutorialPageViewModel()
    }
}
