/*
 * Persists user notification and security preferences in the injected SharedPreferences, with one
 * key per property and a default whenever the key is absent. The PIN handling mode is stored as
 * its enum ordinal, and pinVerificationEnabled is derived from that mode rather than stored.
 */
package at.privatra.sdk.ui.business.user

import android.content.SharedPreferences
import androidx.core.content.edit
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode

internal class UserRepositoryImpl(private val preferences: SharedPreferences) : UserRepository {
    companion object {
        private const val KEY_HANDLING_MODE = "pinHandlingMode"
        private const val KEY_CAN_PLAY_SOUND = "canPlaySound"
        private const val KEY_CAN_VIBRATE = "canVibrate"
        private const val KEY_USE_BIOMETRICS = "useBiometrics"
    }

    override var pinHandlingMode: BCUiPinHandlingMode
        get() =
            BCUiPinHandlingMode
                    .values()
                    .getOrNull(preferences.getInt(KEY_HANDLING_MODE, -1))
                    ?: BCUiPinHandlingMode.DEFAULT
        set(value) = preferences.edit { putInt(KEY_HANDLING_MODE, value.ordinal) }

    override var canPlaySound: Boolean
        get() =
            preferences.getBoolean(KEY_CAN_PLAY_SOUND, true)
        set(value) = preferences.edit { putBoolean(KEY_CAN_PLAY_SOUND, value) }

    override var canVibrate: Boolean
        get() = preferences.getBoolean(KEY_CAN_VIBRATE, true)
        set(value) = preferences.edit { putBoolean(KEY_CAN_VIBRATE, value) }

    override val pinVerificationEnabled: Boolean
        get() = BCUiPinHandlingMode.DEFAULT == pinHandlingMode

    override var useBiometrics: Boolean
        get() = preferences.getBoolean(KEY_USE_BIOMETRICS, false)
        set(value) = preferences.edit { putBoolean(KEY_USE_BIOMETRICS, value) }
}
