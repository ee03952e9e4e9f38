/*
 * Public factory for the main screen: createInstance forwards the optional menu items to
 * BCUiPrivatraFragmentImpl and returns it as the abstract type.
 */
package at.privatra.sdk.ui.features.privatra

import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.ui.features.base.BCUiBaseFragment

/**
 * The SDK's main screen. The host app adds it to an activity and forwards back presses to
 * [onBackPressed].
 */
abstract class BCUiPrivatraFragment : BCUiBaseFragment() {
    companion object {
        /**
         * Static and overloaded so that Java callers can call it without arguments.
         */
        @JvmStatic
        @JvmOverloads
        fun createInstance(menuItems: List<BCCardMenuSectionItem>? = null): BCUiPrivatraFragment =
            BCUiPrivatraFragmentImpl.createInstance(menuItems)
    }
}
