/*
 * Two more web view events, both INTERNAL: closing the web view, and a flag that is read through
 * isResumeAllowed.
 */
package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.notification.BCUiEventType

object BCUiWebViewEventOnClose : BCUiWebViewEvent(BCUiEventType.INTERNAL)

/**
 * Tells whether the app may be resumed without the PIN while a web page is open.
 */
class BCUiWebViewEventOnAllowResume(private val resumeAllowed: Boolean) : BCUiWebViewEvent(BCUiEventType.INTERNAL) {
    fun isResumeAllowed(): Boolean = resumeAllowed
}
