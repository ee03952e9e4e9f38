/*
 * Declares the user's settings as properties; only pinVerificationEnabled is read-only, so callers
 * cannot set it here.
 */
package at.privatra.sdk.ui.business.user

import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode

/**
 * The user's preferences, kept across app starts.
 */
internal interface UserRepository {
    var pinHandlingMode: BCUiPinHandlingMode
    var canPlaySound: Boolean
    var canVibrate: Boolean
    val pinVerificationEnabled: Boolean
    var useBiometrics: Boolean
}
