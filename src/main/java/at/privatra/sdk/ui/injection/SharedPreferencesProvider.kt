/*
 * Opens the SDK's preferences file by name in private mode. Android returns the same instance for
 * the same name, so every call shares one state.
 */
package at.privatra.sdk.ui.injection

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's private preferences file (the same one InjectionModules registers).
 */
internal object SharedPreferencesProvider : (Context) -> SharedPreferences {
    override fun invoke(context: Context): SharedPreferences =
        context.getSharedPreferences("at.privatra.sdk.ui.BCUiSharedPreferences", Context.MODE_PRIVATE)
}
