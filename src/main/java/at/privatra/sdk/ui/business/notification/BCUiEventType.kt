/*
 * Marks who an event is for: all listeners, or internal ones only.
 */
package at.privatra.sdk.ui.business.notification

/**
 * ALL events are meant for every listener (host tracking included), INTERNAL ones for the SDK only.
 */
enum class BCUiEventType {
    ALL,
    INTERNAL,
}
