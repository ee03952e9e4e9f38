/*
 * Defines the events the tutorial screen posts through the notification repository: opening a link
 * outside the app, opening one in the SDK's web view, and ending the tutorial. All of them are
 * INTERNAL.
 */
package at.privatra.sdk.ui.features.tutorial

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Every subclass reports this sealed class's simple name as its action name.
 */
sealed class BCUiTutorialEvent(type: BCUiEventType) : BCUiEvent(type) {
    override val actionName: String get() = className

    companion object {
        /**
         * Computed once for all subclasses, so they share one action name and differ only by their
         * class.
         */
        private val className: String = BCUiTutorialEvent::class.java.simpleName
    }
}

class BCUiTutorialEventOnExternalBrowser(val url: String) : BCUiTutorialEvent(BCUiEventType.INTERNAL)

class BCUiTutorialEventOnInternalBrowser(val title: String?, val url: String?) : BCUiTutorialEvent(BCUiEventType.INTERNAL)

object BCUiTutorialEventOnSkip : BCUiTutorialEvent(BCUiEventType.INTERNAL)
