/*
 * Settings events, both INTERNAL: one opens a menu page by title and URL, the other starts
 * onboarding.
 */
package at.privatra.sdk.ui.features.settings

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Every subclass reports this sealed class's simple name as its action name.
 */
sealed class BCUiSettingsViewEvent(type: BCUiEventType) : BCUiEvent(type) {
    override val actionName: String get() = className

    companion object {
        /**
         * Computed once, so both settings events report the same action name.
         */
        private val className: String = BCUiSettingsViewEvent::class.java.simpleName
    }
}

/**
 * url is non-null; the view model passes an empty string when the menu item has no URL.
 */
class BCUiSettingsViewEventOnLoad(val title: String?, val url: String) : BCUiSettingsViewEvent(BCUiEventType.INTERNAL)

object BCUiSettingsViewEventOnOnboardingClicked : BCUiSettingsViewEvent(BCUiEventType.INTERNAL)
