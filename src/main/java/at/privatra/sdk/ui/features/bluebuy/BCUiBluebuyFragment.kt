/*
 * Marks BlueBuy screens as SDK base fragments and adds no behaviour.
 */
package at.privatra.sdk.ui.features.bluebuy

import at.privatra.sdk.ui.features.base.BCUiBaseFragment

abstract class BCUiBluebuyFragment : BCUiBaseFragment()
