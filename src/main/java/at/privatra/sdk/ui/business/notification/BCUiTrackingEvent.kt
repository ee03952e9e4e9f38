/*
 * Tracking events for the host app, all with audience ALL; the events with a contractId name the
 * affected contract, which may be null.
 */
package at.privatra.sdk.ui.business.notification

/**
 * Tracking events, posted for the host app; the action name is the event's own class name.
 */
sealed class BCUiTrackingEvent : BCUiEvent(BCUiEventType.ALL) {
    /**
     * The name is the runtime class name, e.g. BCUiTrackingEventOnConfirmPayment, so renaming a
     * class changes what listeners receive.
     */
    override val actionName: String
        get() = javaClass.simpleName
}

class BCUiTrackingEventOnConfirmPayment(val contractId: String?) : BCUiTrackingEvent()

class BCUiTrackingEventOnPaymentFailed(val contractId: String?) : BCUiTrackingEvent()

class BCUiTrackingEventOnPaymentSuccessful(val contractId: String?) : BCUiTrackingEvent()

class BCUiTrackingEventOnMerchantTokenStateUpdated(val contractId: String?) : BCUiTrackingEvent()

class BCUiTrackingEventOnOnboardingCompleted(val contractId: String?) : BCUiTrackingEvent()

object BCUiTrackingEventOnLastCardDeleted : BCUiTrackingEvent()

object BCUiTrackingEventOnOnboardingStarted : BCUiTrackingEvent()

class BCUiTrackingEventIsLoading(val isLoading: Boolean) : BCUiTrackingEvent()
