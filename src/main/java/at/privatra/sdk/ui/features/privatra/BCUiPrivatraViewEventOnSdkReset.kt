package at.privatra.sdk.ui.features.privatra

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Posted after the SDK was reset from the settings, for the host app.
 */
object BCUiPrivatraViewEventOnSdkReset : BCUiPrivatraViewEvent(BCUiEventType.ALL)
