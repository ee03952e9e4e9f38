/*
 * Implements the event bus with one serialized PublishRelay and exposes filtered views of it, one
 * per event family. Posting pushes the event through the relay, and each stream passes on only the
 * events of its family's type.
 */
package at.privatra.sdk.ui.business.notification

import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEvent
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEvent
import at.privatra.sdk.ui.features.card.BCUiCardViewEvent
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewEvent
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEvent
import at.privatra.sdk.ui.features.pin.BCUiPinViewEvent
import at.privatra.sdk.ui.features.scan.BCUiScanViewEvent
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEvent
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEvent
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEvent
import at.privatra.sdk.ui.features.webview.BCUiWebViewEvent
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEventForPaymentView
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.core.Observable

/**
 * One hot bus without replay: listeners get the events posted after they subscribed. Serialized,
 * since events are posted from the main thread, IO threads and timers.
 */
internal class NotificationRepositoryImpl : NotificationRepository {
    /**
     * Relays have no error or completion events, so these streams never terminate. Listeners are
     * called on the thread that posts, so UI listeners must move to the main thread themselves.
     */
    private val bus = PublishRelay.create<BCUiEvent>().toSerialized()

    /**
     * The filters test with is, so subclasses of a family type also pass, and an event that
     * implements two family types appears on both streams.
     */
    override val cardViewEvent: Observable<BCUiEvent> = bus.filter { it is BCUiCardViewEvent }
    override val pinViewEvent: Observable<BCUiEvent> = bus.filter { it is BCUiPinViewEvent }
    override val bluebuyViewEvent: Observable<BCUiEvent> = bus.filter { it is BCUiBluebuyViewEvent }
    override val webViewEvent: Observable<BCUiEvent> = bus.filter { it is BCUiWebViewEvent }
    override val bottomSheetViewEvent: Observable<BCUiEvent> = bus.filter { it is BottomSheetViewEvent }
    override val settingsViewEvent: Observable<BCUiEvent> = bus.filter { it is BCUiSettingsViewEvent }
    override val tutorialEvent: Observable<BCUiEvent> = bus.filter { it is BCUiTutorialEvent }
    override val paymentViewEvent: Observable<BCUiEvent> = bus.filter { it is BCUiPaymentViewEvent }
    override val scanViewEvent: Observable<BCUiEvent> = bus.filter { it is BCUiScanViewEvent }
    override val vasWebViewEvent: Observable<BCUiEvent> = bus.filter { it is BCUiVasWebViewEvent }
    override val genericChooserViewEvent: Observable<BCUiEvent> = bus.filter { it is GenericChooserViewEvent }
    override val navigationEvent: Observable<BCUiEvent> = bus.filter { it is NavigationEventForPaymentView }

    override fun post(event: BCUiEvent) {
        // An event of none of the family types reaches no stream, since the bus itself is private.
        bus.accept(event)
    }
}
