/*
 * Card view event of INTERNAL type raised when a warning is clicked, carrying a forceHide flag
 * that defaults to false.
 */
package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUiCardViewEventOnWarningClicked(val forceHide: Boolean = false) :
    BCUiCardViewEvent(type = BCUiEventType.INTERNAL)
