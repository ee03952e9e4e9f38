/*
 * PIN handling modes; new ones belong at the end, which keeps stored ordinals valid.
 */
package at.privatra.sdk.ui.business.notification

/**
 * Stored by ordinal (UserRepositoryImpl), so the order must not change.
 */
enum class BCUiPinHandlingMode {
    DEFAULT,
    PINCREATEDBYAPP,
    PINVERIFIEDBYAPP,
}
