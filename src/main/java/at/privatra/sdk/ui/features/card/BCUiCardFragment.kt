package at.privatra.sdk.ui.features.card

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerFragment

/**
 * The cards of the payment screen: hosts the card pager.
 */
class BCUiCardFragment : BCUiBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.bcui_card_pager_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.bcui_card_pager_container, CardContainerFragment.createInstance())
                .commitAllowingStateLoss()
        }
    }

    companion object {
        fun createInstance(): BCUiCardFragment = BCUiCardFragment()
    }
}
