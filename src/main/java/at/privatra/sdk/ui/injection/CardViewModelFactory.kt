package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.features.card.BCUiCardViewModel

class CardViewModelFactory : (Scope, ParametersHolder) -> ViewModel {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // A null or wrongly typed result makes this lookup throw before the view model is built.
        return BCUiCardViewModel(scope.get(CardRepository::class, null, null))
    }
}
