/*
 * Gives feedback through the platform. playSound maps a result word to an acknowledgement tone or
 * a negative tone, and vibrate fires one short vibration. Each is skipped when the matching
 * UserRepository setting is off. The vibrator is looked up on every call, choosing the API that
 * fits the device's SDK level.
 */
package at.privatra.sdk.ui.presentation.viewservices.device

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import at.privatra.sdk.ui.business.user.UserRepository

/**
 * Plays the success or failure tone and vibrates, each only when the user allows it.
 */
internal class DeviceServiceImpl(
    private val context: Context,
    private val userRepository: UserRepository
) : DeviceService {

    override fun playSound(sound: String) {
        // The user setting is checked before the sound is mapped, so a disabled sound does nothing
        // even for a valid word.
        if (!userRepository.canPlaySound) return
        val tone = when (sound) {
            "YES" -> ToneGenerator.TONE_PROP_ACK
            "NO" -> ToneGenerator.TONE_PROP_NACK
            else -> return
        }
        // Plays on the notification stream at full tone volume for 200 ms.
        ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(tone, TONE_MILLIS)
    }

    override fun vibrate() {
        if (!userRepository.canVibrate) return
        // From SDK 31 the default vibrator comes from VibratorManager; older devices use the
        // deprecated vibrator service.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        // From SDK 26 a one-shot effect of 150 ms at default amplitude is used; below that, the
        // plain duration call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MILLIS, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(VIBRATION_MILLIS)
        }
    }

    private companion object {
        const val TONE_MILLIS = 200
        const val VIBRATION_MILLIS = 150L
    }
}
