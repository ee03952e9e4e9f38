/*
 * Builds the card screen in code: a vertical layout with the card header on top and a container
 * below it. The card pager fragment is placed into the container once. The header follows the view
 * model's header model for the life of the view, and that subscription is cleared when the view is
 * destroyed.
 */
package at.privatra.sdk.ui.features.card

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerFragment
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderView
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The cards of the payment screen: the card header above the card pager.
 */
class BCUiCardFragment : BCUiBaseFragment(), KoinComponent {

    private val viewModel: BCUiCardViewModel by viewModel()
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            val header = CardHeaderView(context)
            addView(header)
            // The container needs this id so the child transaction in onViewCreated can find it.
            addView(FrameLayout(context).apply { id = R.id.bcui_card_pager_container })
            // Each new header model replaces the header's model on the main thread.
            disposables.add(viewModel.cardHeaderViewModel.subscribeMain { header.viewModel = it })
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After a restore the child fragment manager brings back the existing pager, so only a
        // fresh start adds one; replacing again would discard the restored pager.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.bcui_card_pager_container, CardContainerFragment.createInstance())
                .commitAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        // clear keeps the container usable for the next view this fragment creates.
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        fun createInstance(): BCUiCardFragment = BCUiCardFragment()
    }
}
