/*
 * Builds the card container view model from the scope's card and notification repositories, with
 * no application argument. The ViewModel return type hides the concrete class from callers.
 */
package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CardContainerViewModelDefinition : (Scope, ParametersHolder) -> ViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        return CardContainerViewModel(
            cardRepository = scope.get(),
            notificationRepository = scope.get(),
        )
    }
}
