/*
 * Payment-screen events. The PIN-view request carries change and biometrics flags, and the
 * SDK-reset click is also INTERNAL. The onboarding-ready event has type ALL.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Events of the payment screen; every subclass reports this sealed class's simple name.
 */
sealed class BCUiPaymentViewEvent(type: BCUiEventType) : BCUiEvent(type) {
    override val actionName: String get() = className

    companion object {
        /**
         * Computed once and shared by all subclasses, so actionName does not tell them apart.
         */
        private val className: String = BCUiPaymentViewEvent::class.java.simpleName
    }
}

class BCUiPaymentViewEventOnOpenPinView(val changePin: Boolean = false, val useBiometrics: Boolean = false) :
    BCUiPaymentViewEvent(BCUiEventType.INTERNAL)

object BCUiPaymentViewEventOnSdkResetClicked : BCUiPaymentViewEvent(BCUiEventType.INTERNAL)

object BCUiPaymentViewEventPaymentOnboardingReady : BCUiPaymentViewEvent(BCUiEventType.ALL)
