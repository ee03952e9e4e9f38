/*
 * Context helpers for dark mode, dp conversion, the app name, the owning activity's fragment
 * manager, and texts the host app may override.
 */
package at.privatra.sdk.ui.presentation.extensions

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.injection.KoinContext

val Context.isDarkMode: Boolean
    get() = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

/**
 * Truncates rather than rounds: 3 dp at density 2.75 is 8.25, which gives 8 px.
 */
fun Context.dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

/**
 * The host app's text for this string (looked up by the resource's name in the custom text providers set through
 * BCUiSdk), else the SDK's own; [formatArgs] apply to either.
 */
fun Context.getCustomString(@StringRes resId: Int, vararg formatArgs: Any): String {
    // If the SDK's Koin is not started, providers is null and the SDK's own string is used.
    val providers = runCatching { KoinContext.koin.getOrNull<ProviderRepository>() }.getOrNull()
    val name = resources.getResourceEntryName(resId)
    val custom = providers?.extendedCustomTextProvider?.getCustomText(name, *formatArgs)
        ?: providers?.customTextProvider?.getCustomText(name)?.let { if (formatArgs.isEmpty()) it else it.format(*formatArgs) }
    return custom ?: if (formatArgs.isEmpty()) getString(resId) else getString(resId, *formatArgs)
}

fun Context.getApplicationName(): String = applicationInfo.loadLabel(packageManager).toString()

/** The fragment manager of the activity this context belongs to, if it is a FragmentActivity. */
fun Context.getFragmentManager(): FragmentManager? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is FragmentActivity) return context.supportFragmentManager
        context = context.baseContext
    }
    return null
}
