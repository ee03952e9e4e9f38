/*
 * Turns a possibly null CardHeaderModel into the values CardHeaderView binds, and posts a card
 * event to the NotificationRepository when a button is tapped.
 */
package at.privatra.sdk.ui.presentation.views.cardheader

import at.privatra.sdk.ui.business.models.CardHeaderModel
import at.privatra.sdk.ui.business.models.CardHeaderModel.IconState
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnScanClicked
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnSettingsClicked
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnWarningClicked
import at.privatra.sdk.ui.injection.KoinComponent
import org.koin.core.component.inject

/**
 * The card header: the current card's name and its scan, warning and settings buttons. No model shows nothing.
 */
class CardHeaderViewModel(model: CardHeaderModel?) : KoinComponent {

    /**
     * Resolved through Koin on first use, so merely building a model to bind does not touch the
     * repository.
     */
    private val notificationRepository: NotificationRepository by inject()

    val cardName: String? = model?.cardName
    /**
     * Every state missing from the model falls back to HIDDEN, so a null model hides all three
     * buttons.
     */
    val showScanButton: IconState = model?.showScanButton ?: IconState.HIDDEN
    val showWarningButton: IconState = model?.showWarningButton ?: IconState.HIDDEN
    val showSettingsButton: IconState = model?.showSettingsButton ?: IconState.HIDDEN

    fun onScanClicked() = notificationRepository.post(BCUiCardViewEventOnScanClicked)

    /**
     * Unlike the other two events, the warning event is a new instance on each tap.
     */
    fun onWarningClicked() = notificationRepository.post(BCUiCardViewEventOnWarningClicked())

    fun onSettingsClicked() = notificationRepository.post(BCUiCardViewEventOnSettingsClicked)
}
