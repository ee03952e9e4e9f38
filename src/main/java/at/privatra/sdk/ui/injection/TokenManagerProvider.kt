/*
 * Returns the BCTokenManager singleton for the dependency setup; the context and preferences
 * arguments only fit the expected function type.
 */
package at.privatra.sdk.ui.injection

import android.content.Context
import android.content.SharedPreferences
import at.privatra.sdk.token.BCTokenManager

/**
 * The token manager the host app initialised.
 */
internal object TokenManagerProvider : (Context, SharedPreferences) -> BCTokenManager {
    override fun invoke(context: Context, preferences: SharedPreferences): BCTokenManager = BCTokenManager.Instance.get()
}
