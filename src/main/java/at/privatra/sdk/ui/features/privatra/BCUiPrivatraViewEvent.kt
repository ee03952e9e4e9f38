/*
 * Sealed base for privatra view events. Every subclass reports the same action name, which is this
 * base class's simple name.
 */
package at.privatra.sdk.ui.features.privatra

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

sealed class BCUiPrivatraViewEvent(type: BCUiEventType) : BCUiEvent(type) {
    override val actionName: String get() = Companion.actionName

    internal companion object {
        val actionName: String = BCUiPrivatraViewEvent::class.java.simpleName
    }
}
