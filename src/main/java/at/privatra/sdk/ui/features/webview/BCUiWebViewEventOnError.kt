/*
 * Web view event that carries an error type and is sent with event type ALL.
 */
package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiWebViewEventOnError(val errorType: BCUiError) : BCUiWebViewEvent(
    BCUiEventType.ALL
)
