/*
 * Exposes pager state from the card repository and turns page moves into card-changed events
 * instead of setting the index itself. The back and forward buttons derive from the index and the
 * card count. Actions are disabled while the wallet is locked, and cancel shows while a locked
 * wallet awaits confirmation.
 */
package at.privatra.sdk.ui.features.card.cardcontainer

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.WalletStateLocked
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCardChanged
import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.Relay
import io.reactivex.rxjava3.core.Observable

/**
 * The card pager: card ids and current index from the repository; paging is locked while a
 * payment is shown, and a pending confirmation can be cancelled.
 */
internal class CardContainerViewModel(
    private val cardRepository: CardRepository,
    private val notificationRepository: NotificationRepository,
) : ViewModel() {

    val cardIds: Observable<List<String>> = cardRepository.cardIds
    /**
     * The repository's own relay, so the pager and the repository read one shared index.
     */
    val currentCardIndex: BehaviorRelay<Int> = cardRepository.currentCardIndex
    /**
     * Starts false and is never written in this class.
     */
    val isScrolling: Relay<Boolean> = BehaviorRelay.createDefault(false)

    val disableActions: Observable<Boolean> = cardRepository.walletState.map { it is WalletStateLocked }.distinctUntilChanged()
    val showCancel: Observable<Boolean> =
        cardRepository.walletState.map { (it as? WalletStateLocked)?.awaitingConfirmation == true }.distinctUntilChanged()

    private val indexAndCount: Observable<Pair<Int, Int>> =
        Observable.combineLatest(currentCardIndex, cardIds) { index: Int, ids: List<String> -> index to ids.size }
    /**
     * With index 0 of 3 cards, back is off and forward is on; at index 2 forward is off. With no
     * cards, forward checks index < -1 and stays off.
     */
    val backButtonEnabled: Observable<Boolean> = indexAndCount.map { (index, _) -> index > 0 }.distinctUntilChanged()
    val forwardButtonEnabled: Observable<Boolean> = indexAndCount.map { (index, count) -> index < count - 1 }.distinctUntilChanged()
    /**
     * Tabs show only with two or more cards.
     */
    val tabLayoutVisibility: Observable<Boolean> = cardIds.map { it.size > 1 }.distinctUntilChanged()

    fun onCancelClicked() {
        // Does nothing when no card is current.
        cardRepository.currentCardId?.let { cardRepository.cancelPayment(it) }
    }

    /**
     * A missing index counts as 0, so back then asks for position -1, which select ignores.
     */
    fun onBackButtonClicked() = select((currentCardIndex.value ?: 0) - 1)

    fun onForwardButtonClicked() = select((currentCardIndex.value ?: 0) + 1)

    /**
     * The repository moves the current index when it handles the card-changed event.
     */
    fun onPageSelected(position: Int, fromUser: Boolean) {
        // Posts only when the page differs from the repository's index, so an index change the
        // pager merely shows does not post again.
        if (position != currentCardIndex.value) select(position)
    }

    private fun select(position: Int) {
        // Takes the first list cardIds delivers, blocking the caller until there is one, or
        // falling back to an empty list if the stream completes without one.
        val ids = cardIds.blockingFirst(emptyList())
        // Out-of-range positions, such as -1 or the list size, post nothing.
        ids.getOrNull(position)?.let { notificationRepository.post(BCUiCardViewEventOnCardChanged(it)) }
    }
}
