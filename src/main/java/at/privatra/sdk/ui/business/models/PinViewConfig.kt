/*
 * Bundles the PIN length, biometrics use and unlock-attempt limit for a PIN view.
 */
package at.privatra.sdk.ui.business.models

class PinViewConfig(
    val pinLength: PinLength,
    val useBiometrics: Boolean,
    val numberOfMaxUnlockAttempts: Int,
)
