/*
 * Supplies the loading indicator for a given style by returning the fragment from
 * BCUiLoadingFragment.createInstance.
 */
package at.privatra.sdk.ui.features.provider

import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.features.loader.BCUiLoadingFragment

internal class BCUiLoadingViewProviderImpl : BCUiLoadingViewProvider {
    override fun getLoadingView(style: BCUiLoadingIndicatorStyle): Fragment {
        return BCUiLoadingFragment.createInstance(style)
    }
}
