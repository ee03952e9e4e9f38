/*
 * Declares the UI event bus: one post method, plus one stream per screen's event family, from
 * which listeners pick the events they handle.
 */
package at.privatra.sdk.ui.business.notification

import io.reactivex.rxjava3.core.Observable

/**
 * The event bus every screen posts to and listens on. Each stream carries one event family.
 */
interface NotificationRepository {
    /**
     * Each stream is typed as BCUiEvent, so listeners cast to their family's own event types.
     */
    val cardViewEvent: Observable<BCUiEvent>
    val pinViewEvent: Observable<BCUiEvent>
    val bluebuyViewEvent: Observable<BCUiEvent>
    val webViewEvent: Observable<BCUiEvent>
    val bottomSheetViewEvent: Observable<BCUiEvent>
    val settingsViewEvent: Observable<BCUiEvent>
    val tutorialEvent: Observable<BCUiEvent>
    val paymentViewEvent: Observable<BCUiEvent>
    val scanViewEvent: Observable<BCUiEvent>
    val vasWebViewEvent: Observable<BCUiEvent>
    val genericChooserViewEvent: Observable<BCUiEvent>
    val navigationEvent: Observable<BCUiEvent>

    /**
     * Callers post through this single entry point, whatever the event's family.
     */
    fun post(event: BCUiEvent)
}
