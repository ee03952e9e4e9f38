/*
 * The current card's header: its name, and whether each button is enabled, disabled or hidden.
 */
package at.privatra.sdk.ui.business.models

data class CardHeaderModel(
    val cardName: String?,
    val showScanButton: IconState,
    val showWarningButton: IconState,
    val showSettingsButton: IconState,
) {
    enum class IconState {
        ENABLED,
        DISABLED,
        HIDDEN,
    }
}
