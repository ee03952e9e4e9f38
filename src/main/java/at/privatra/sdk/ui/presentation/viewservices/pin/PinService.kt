/*
 * Each of the three entry points takes the navigation request through which the chosen screen is
 * posted. Going back and skipping the PIN stay off unless the caller passes true.
 */
package at.privatra.sdk.ui.presentation.viewservices.pin

import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest

/**
 * Decides the first screen: welcome, then legal, then PIN (or PIN events to the host when the app handles the PIN).
 */
interface PinService {
    fun toFirstView(navigationRequest: ViewRequestImpl<NavigationRequest>, canGoBack: Boolean = false, canSkipPin: Boolean = false)
    fun toLegalOrPinView(navigationRequest: ViewRequestImpl<NavigationRequest>, canGoBack: Boolean = false, canSkipPin: Boolean = false)
    fun toPinView(navigationRequest: ViewRequestImpl<NavigationRequest>, canGoBack: Boolean = false, canSkipPin: Boolean = false)
}
