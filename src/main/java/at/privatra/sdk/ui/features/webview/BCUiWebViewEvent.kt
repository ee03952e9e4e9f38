/*
 * Base for web view events. Every subclass reports the base class's simple name as its action
 * name, so listeners can match events against getActionName().
 */
package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

sealed class BCUiWebViewEvent(type: BCUiEventType) : BCUiEvent(type) {

    companion object {
        private val className: String = BCUiWebViewEvent::class.java.simpleName
        fun getActionName(): String {
            return className
        }
    }

    private val eventActionName: String = className

    override val actionName: String get() = eventActionName
}
