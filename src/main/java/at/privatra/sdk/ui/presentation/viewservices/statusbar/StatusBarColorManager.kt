/*
 * A lifecycle observer that sets the host window's status bar colour on resume and restores a
 * shared saved colour on pause.
 */
package at.privatra.sdk.ui.presentation.viewservices.statusbar

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.settings.SettingsRepository

/**
 * Gives the host's status bar the SDK's colour while the SDK is visible (left as it is with a transparent
 * background) and the host's own colour, [rollbackColor], back when the SDK is paused.
 */
class StatusBarColorManager(
    private val hostActivity: FragmentActivity,
    private val settingsRepository: SettingsRepository
) : DefaultLifecycleObserver {

    override fun onResume(owner: LifecycleOwner) {
        // The setting is read on every resume, so a changed config applies the next time the SDK
        // shows.
        if (!settingsRepository.config.enableTransparentBackground) {
            hostActivity.window.statusBarColor = ContextCompat.getColor(hostActivity, R.color.privatra_blue)
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        // While rollbackColor is still null, pausing leaves the SDK colour in place.
        rollbackColor?.let { hostActivity.window.statusBarColor = it }
    }

    /**
     * It is static, so every manager restores the same saved colour.
     */
    companion object {
        /** The host's status bar colour, set once by the SDK's root fragment. */
        var rollbackColor: Int? = null
    }
}
