/*
 * Lets a screen choose between full-screen and overlay presentation.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

/**
 * A screen that can be shown full screen or as an overlay on top of the host's own screen.
 */
interface BCUiNavigationHandler {
    var mode: Mode

    enum class Mode {
        FULLSCREEN,
        OVERLAY
    }
}
