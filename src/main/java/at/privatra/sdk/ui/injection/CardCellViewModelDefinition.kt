/*
 * Supplies Koin with a card cell view model built from the scope's application, card repository
 * and notification repository. Lookup by type throws if any of them is unregistered.
 */
package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CardCellViewModelDefinition : (Scope, ParametersHolder) -> ViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        return CardCellViewModel(
            application = scope.get(),
            cardRepository = scope.get(),
            notificationRepository = scope.get()
        )
    }
}
