package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.common.webview.BCUiWebNavigable

/**
 * Base fragment for displaying web content, with an optional progress bar
 */
abstract class BCUiWebViewFragment: BCUiBaseFragment(), BCUiWebNavigable {

    /**
     * Loads the given url
     */
    abstract fun load(url: String)

    companion object {
        // Returns the concrete implementation, typed as this abstract fragment.
        fun createInstance(): BCUiWebViewFragment {
            return BCUiWebViewFragmentImpl.createInstance()
        }
    }

    /**
     * The progress bar is shown unless turned off.
     */
    var isProgressBarEnabled : Boolean = true
}
