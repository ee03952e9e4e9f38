/*
 * An internal BCUiEvent that carries a NavigationRequest for the payment view model to raise.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Lets code without a fragment (services) navigate inside the payment screen: the payment view model raises the
 * request it carries.
 */
class NavigationEventForPaymentView(val navigationRequest: NavigationRequest) : BCUiEvent(BCUiEventType.INTERNAL) {
    /**
     * Always the class's simple name, "NavigationEventForPaymentView".
     */
    override val actionName: String get() = NavigationEventForPaymentView::class.java.simpleName
}
