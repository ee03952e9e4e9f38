/*
 * Switches the host activity's resources to the SDK's locales on resume and restores the saved
 * ones on pause. originalLocales holds the host's own locales from the first switch until the next
 * pause.
 */
package at.privatra.sdk.ui.presentation.viewservices.locale

import android.content.res.Configuration
import android.os.LocaleList
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import at.privatra.sdk.token.BCLanguage
import at.privatra.sdk.token.BCTokenManager

/**
 * Shows the host activity in the SDK's language while the SDK is visible (also handed to the token SDK for its
 * server calls) and gives the activity its own locales back when the SDK is paused.
 */
class LocaleProvider(private val hostActivity: FragmentActivity) : DefaultLifecycleObserver {

    private var originalLocales: LocaleList? = null

    /** Reapplied on every resume, so a change made while paused takes effect. */
    fun setLocale() {
        // The token manager is given every BCLanguage and returns the locales to use.
        val locales = BCTokenManager.Instance.get().setLanguages(BCLanguage.values().toList())
        val resources = hostActivity.resources
        // The host's locales are captured only once per visible period, so a second resume does
        // not save the SDK locale as the original.
        if (originalLocales == null) originalLocales = resources.configuration.locales
        apply(LocaleList.forLanguageTags(locales.toLanguageTags()))
    }

    override fun onResume(owner: LifecycleOwner) = setLocale()

    override fun onPause(owner: LifecycleOwner) {
        originalLocales?.let { apply(it) }
        // Example: a host in en-US shows the SDK in de; pause restores en-US and clears the saved
        // value, so the next resume captures afresh.
        originalLocales = null
    }

    @Suppress("DEPRECATION")
    private fun apply(locales: LocaleList) {
        val resources = hostActivity.resources
        val configuration = Configuration(resources.configuration).apply { setLocales(locales) }
        // The deprecated call changes the activity's resources in place; views inflated afterwards
        // use the new locales.
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
