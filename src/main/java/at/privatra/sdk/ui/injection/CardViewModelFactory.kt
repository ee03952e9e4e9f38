package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.features.card.BCUiCardViewModel

class CardViewModelFactory : (ge.a_2, de.a_2) -> ViewModel {

    override fun invoke(scope: ge.a_2, parameters: de.a_2): ViewModel {
        // A null or wrongly typed result makes this cast throw before the view model is built.
        val cardRepository = scope.f(CardRepository::class, null, null) as CardRepository
        return BCUiCardViewModel(cardRepository)
    }
}
