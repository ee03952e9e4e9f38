/*
 * Every event carries its audience type and an action name that each subclass supplies.
 */
package at.privatra.sdk.ui.business.notification

/**
 * Base of every event posted on the NotificationRepository. Subclassed by the event families of
 * the screens, so it is abstract rather than sealed.
 */
abstract class BCUiEvent(val type: BCUiEventType) {
    abstract val actionName: String
}
