/*
 * Supplies the choose product view model. Its only dependency is the notification repository
 * resolved from the scope, and any parameters passed at lookup are ignored.
 */
package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.features.bluebuy.product.ChooseProductViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ChooseProductViewModelDefinition : (Scope, ParametersHolder) -> ViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        return ChooseProductViewModel(
            notificationRepository = scope.get(),
        )
    }
}
