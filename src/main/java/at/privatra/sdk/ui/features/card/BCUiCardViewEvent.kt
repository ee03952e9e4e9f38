/*
 * Lists the card screens' events that are posted to the notification repository. Each event
 * reports the same action name, taken once from the sealed class, and is typed ALL or INTERNAL.
 * The objects carry no data, and the classes carry card ids, urls, result urls, a token and
 * barcode, or an error.
 */
package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Events of the card screens (card header, card pager, payment overlay, payment flow); every
 * subclass reports this sealed class's simple name as its action name.
 */
sealed class BCUiCardViewEvent(type: BCUiEventType) : BCUiEvent(type) {
    override val actionName: String get() = className

    companion object {
        /**
         * Read once, so the actionName of every subclass is "BCUiCardViewEvent".
         */
        private val className: String = BCUiCardViewEvent::class.java.simpleName
    }
}

/**
 * title may be null, but url is required.
 */
class BCUiCardViewEventOnLoadInternal(val title: String?, val url: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

class BCUiCardViewEventOnLoadExternal(val url: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

/**
 * One of only three events here typed ALL, together with the token-burned and
 * barcode-sync-completed objects.
 */
class BCUiCardViewEventOnLoadDeepLink(val url: String) : BCUiCardViewEvent(BCUiEventType.ALL)

object BCUiCardViewEventOnReloadBarcode : BCUiCardViewEvent(BCUiEventType.INTERNAL)

object BCUiCardViewEventOnScanClicked : BCUiCardViewEvent(BCUiEventType.INTERNAL)

object BCUiCardViewEventOnSettingsClicked : BCUiCardViewEvent(BCUiEventType.INTERNAL)

class BCUiCardViewEventOnDeleteAccount(val cardId: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

class BCUiCardViewEventOnCancelOnboarding(val cardId: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

/**
 * Posted by the pager's model to switch cards, even when the switch comes from a button press or a
 * swipe.
 */
class BCUiCardViewEventOnCardChanged(val cardId: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

class BCUICardViewEventOnOverlayMiniAppResult(val resultUrl: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

class BCUICardViewEventOnVASMiniAppResult(val resultUrl: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

/**
 * token defaults to an empty string, so a success can be built from a barcode alone.
 */
class BCUICardViewEventOnMCommerceSuccess(val token: String = "", val barcode: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

class BCUICardViewEventOnMCommerceError(val error: BCUiError) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

object BCUICardViewEventOnMCommerceCancelled : BCUiCardViewEvent(BCUiEventType.INTERNAL)

object BCUICardViewEventOnUserConfirmationRequired : BCUiCardViewEvent(BCUiEventType.INTERNAL)

object BCUICardViewEventOnUserConfirmationFinished : BCUiCardViewEvent(BCUiEventType.INTERNAL)

object BCUICardViewEventOnTokenBurned : BCUiCardViewEvent(BCUiEventType.ALL)

/**
 * The online sync event is INTERNAL, while the plain sync event below is ALL.
 */
object BCUiCardViewEventOnOnlineBarcodeSyncCompleted : BCUiCardViewEvent(BCUiEventType.INTERNAL)

object BCUiCardViewEventOnBarcodeSyncCompleted : BCUiCardViewEvent(BCUiEventType.ALL)
