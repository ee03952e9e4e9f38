/*
 * A common base for fragments whose default back handling declines, leaving the press to the
 * caller.
 */
package at.privatra.sdk.ui.features.base

import androidx.fragment.app.Fragment

/**
 * Base of the SDK's fragments. [onBackPressed] returns true when the fragment handled the back
 * press itself.
 */
abstract class BCUiBaseFragment : Fragment() {
    open fun onBackPressed(): Boolean = false
}
