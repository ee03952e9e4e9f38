/*
 * Creates the generic chooser view model with the scope's notification repository as its sole
 * dependency. As a stateless object, one instance serves every lookup.
 */
package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object GenericChooserViewModelDefinition : (Scope, ParametersHolder) -> ViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        return GenericChooserViewModel(
            notificationRepository = scope.get(),
        )
    }
}
