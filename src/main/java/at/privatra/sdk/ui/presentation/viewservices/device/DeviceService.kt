/*
 * The feedback calls that view models make; DeviceServiceImpl plays them with the platform's tone
 * and vibrator services.
 */
package at.privatra.sdk.ui.presentation.viewservices.device

/**
 * Payment feedback: a sound and a short vibration.
 */
interface DeviceService {
    /** [sound] is "YES" (success) or "NO" (failure); other values are ignored. */
    fun playSound(sound: String)
    fun vibrate()
}
