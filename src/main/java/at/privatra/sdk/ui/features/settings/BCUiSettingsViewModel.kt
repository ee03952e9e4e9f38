/*
 * loadItems builds the settings list from two sources. The first is the card repository's menu,
 * passed through createSettings; the second is the token manager's cards. Each Item's action only
 * posts an event. cardIds lets the fragment rebuild the list when the set of cards changes.
 */
package at.privatra.sdk.ui.features.settings

import android.app.Application
import androidx.lifecycle.ViewModel
import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.token.BCCardState
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCancelOnboarding
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnDeleteAccount
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnOpenPinView
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnSdkResetClicked
import at.privatra.sdk.ui.injection.KoinComponent
import io.reactivex.rxjava3.core.Observable
import org.koin.core.component.inject

/**
 * The settings menu: change PIN, the backend's card menu with the host's extra items added to its
 * wallet section (opened as web pages; each card's items under the card's name, ending with removing
 * the card or cancelling its onboarding), adding a card (onboarding), and SDK reset.
 */
internal class BCUiSettingsViewModel(
    private val app: Application,
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel(), KoinComponent {

    private val cardRepository: CardRepository by inject()

    /**
     * distinctUntilChanged drops repeated equal lists, so the fragment reloads only when the list
     * really changes.
     */
    val cardIds: Observable<List<String>> get() = cardRepository.cardIds.distinctUntilChanged()

    /** A null action marks a heading. */
    class Item(val title: String, val action: (() -> Unit)?)

    suspend fun loadItems(): List<Item> {
        // The menu is fetched and merged again on every load, so each rebuild reflects the current
        // menu.
        val menu = cardRepository.createSettings(cardRepository.getCardMenu())
        fun page(item: BCCardMenuSectionItem) =
            Item(item.title ?: "") { notificationRepository.post(BCUiSettingsViewEventOnLoad(item.title, item.url ?: "")) }
        // Card sections are keyed by the card reference; the card events take the card id.
        val cards = BCTokenManager.Instance.get().getCards(null).associateBy { it.reference }
        // A card in the ONBOARDING state gets a cancel-onboarding item; a card in any other state
        // gets a delete-account item.
        fun remove(card: BCCard) = if (card.state == BCCardState.ONBOARDING)
            Item(app.getString(R.string.bcui_settings_cancelOnboarding)) { notificationRepository.post(BCUiCardViewEventOnCancelOnboarding(card.id)) }
        else Item(app.getString(R.string.bcui_settings_deleteAccount)) { notificationRepository.post(BCUiCardViewEventOnDeleteAccount(card.id)) }
        // The list runs in this order: change PIN, wallet pages, add card, then for each card
        // section a heading, its pages and a remove item, and reset last.
        return listOf(Item(app.getString(R.string.bcui_settings_changePin)) {
            notificationRepository.post(BCUiPaymentViewEventOnOpenPinView(changePin = true))
        }) + menu.walletSection?.items.orEmpty().map(::page) + Item(app.getString(R.string.bcui_settings_addCard)) {
            notificationRepository.post(BCUiSettingsViewEventOnOnboardingClicked)
        } + menu.cardSection.orEmpty().flatMap { section ->
            listOf(Item(section.name ?: "", null)) + section.items.orEmpty().map(::page) + listOfNotNull(cards[section.id]?.let(::remove))
        } + Item(app.getString(R.string.bcui_settings_resetApp)) {
            notificationRepository.post(BCUiPaymentViewEventOnSdkResetClicked)
        }
    }
}
