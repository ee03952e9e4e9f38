/*
 * Web view event that carries an updated page title, sent as ALL.
 */
package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiWebViewEventOnTitleUpdated(val title: String) : BCUiWebViewEvent(
    BCUiEventType.ALL
)
