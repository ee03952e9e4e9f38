/*
 * Sealed base for PIN-screen events, where the companion and every instance report the same action
 * name: the simple name of this base class.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

sealed class BCUiPinViewEvent(type: BCUiEventType) : BCUiEvent(type) {

    companion object {
        private val className = BCUiPinViewEvent::class.java.simpleName
        val actionName = className
    }

    override val actionName = className
}
