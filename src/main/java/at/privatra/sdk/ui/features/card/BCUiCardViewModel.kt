package at.privatra.sdk.ui.features.card

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.CardHeaderModel
import at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderViewModel
import at.privatra.sdk.ui.utils.rx.Nullable

import b9.b_2

import gb.a_2

internal class BCUiCardViewModel(cardRepository: CardRepository) : ViewModel() {

    private val disposables: a_2 = a_2()
    val cardHeaderViewModel: b_2<CardHeaderViewModel> =
        b_2.Q<CardHeaderViewModel>()

    init {
        // Wired once, at construction; every header the repository emits is mapped to a
        // CardHeaderViewModel.
        cardRepository.getCurrentCardHeader().w(CardHeaderMapper)
            .B(cardHeaderViewModel)
            .run {
                disposables.a(this)
            }
    }

    /**
     * Disposes before super.onCleared() so the header subscription stops with this ViewModel.
     */
    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }

    private object CardHeaderMapper :
        Function1<Nullable<CardHeaderModel>, CardHeaderViewModel> {
        /**
         * A null header still produces a CardHeaderViewModel, carrying a null value.
         */
        override fun invoke(it: Nullable<CardHeaderModel>): CardHeaderViewModel {
            return CardHeaderViewModel(it.value)
        }
    }
}
