/*
 * Publishes the repository's current card header as a relay of CardHeaderViewModel, wrapping the
 * value of each Nullable emission. Because the relay is a BehaviorRelay, late subscribers get the
 * latest header at once. The repository subscription starts at construction and lives until the
 * ViewModel is cleared.
 */
package at.privatra.sdk.ui.features.card

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.CardHeaderModel
import at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderViewModel
import at.privatra.sdk.ui.utils.rx.Nullable

import com.jakewharton.rxrelay3.BehaviorRelay

import io.reactivex.rxjava3.disposables.CompositeDisposable

internal class BCUiCardViewModel(cardRepository: CardRepository) : ViewModel() {

    private val disposables: CompositeDisposable = CompositeDisposable()
    val cardHeaderViewModel: BehaviorRelay<CardHeaderViewModel> =
        BehaviorRelay.create<CardHeaderViewModel>()

    init {
        cardRepository.currentCardHeader.map(CardHeaderMapper)
            .subscribe(cardHeaderViewModel)
            .run {
                disposables.add(this)
            }
    }

    override fun onCleared() {
        // Ends the repository subscription, so the relay gets no more headers once the ViewModel
        // is gone.
        disposables.dispose()
        super.onCleared()
    }

    private object CardHeaderMapper :
        Function1<Nullable<CardHeaderModel>, CardHeaderViewModel> {
        override fun invoke(header: Nullable<CardHeaderModel>): CardHeaderViewModel {
            return CardHeaderViewModel(header.value)
        }
    }
}
