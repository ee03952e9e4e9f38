/*
 * Shows the cards in a ViewPager2 with a numbered tab strip, back, forward and cancel buttons, all
 * driven by Rx streams from CardContainerViewModel. onCreate makes the CompositeDisposable, and
 * onViewCreated calls initialize. initialize shows progress, wires the pager, then navigation,
 * then the disableActions stream. Card ids from the view model fill the adapter. The first fill
 * jumps to the stored index, shows the view and hides progress. After that, pages the user selects
 * go to the view model, and index changes from the view model move the pager.
 */
package at.privatra.sdk.ui.features.card.cardcontainer

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentCardContainerBinding
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.presentation.views.viewpager.ZoomOutPageTransformer
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.rx.subscribeMain
import com.google.android.material.tabs.TabLayoutMediator
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

@Suppress("TooManyFunctions")
internal class CardContainerFragment :
    BCUiBaseFragment(),
    KoinComponent {

    /**
     * When the view is torn down, this ends the view's subscriptions, detaches the mediator, then
     * clears the pager adapter and drops the adapter reference.
     */
    private var binding: BcuiFragmentCardContainerBinding by viewLifecycleLazy({
        disposables.clear()
        tabLayoutMediator?.detach()
        tabLayoutMediator = null
        binding.viewPager.adapter = null
        cardsAdapter = null
    }) {
        BcuiFragmentCardContainerBinding.inflate(layoutInflater, null, false)
    }

    /**
     * Created in onCreate and disposed in onDestroy. The subscriptions live as long as the view:
     * cleared when it is torn down, made again by initialize for the next one.
     */
    private lateinit var disposables: CompositeDisposable

    private val viewModel: CardContainerViewModel by viewModel()
    private val progressService: ProgressService by inject { parametersOf(this) }
    private var cardsAdapter: CardsAdapter? = null
    private var tabLayoutMediator: TabLayoutMediator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the theme on the host activity before onCreateView inflates anything, so the layout
        // resolves its attributes against BCUi_Theme.
        activity?.setTheme(R.style.BCUi_Theme)
        disposables = CompositeDisposable()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflates against the real container so the root gets layout params from its parent. The
        // result is assigned into the view-lifecycle delegate, replacing its default inflate with
        // a null parent.
        binding = BcuiFragmentCardContainerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        // In RxJava, a disposed CompositeDisposable disposes anything added later at once, so no
        // stream can outlive the fragment.
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initialize()
    }

    private fun initialize() {
        progressService.progressVisible.accept(true)
        setupPager()
        setupNavigation()

        disposables.add(viewModel.disableActions
            .subscribeMain { disable: Boolean ->
                binding.viewPager.isUserInputEnabled = !disable
                // Blocks taps on every touchable tab view while actions are disabled, matching the
                // blocked swipe on the pager.
                binding.tabLayout.touchables?.forEach { it.isClickable = !disable }
            })
    }

    private fun setupCancelButton() {
        disposables.add(viewModel.showCancel
            .subscribeMain { showCancel: Boolean ->
                binding.cancelButton.setBooleanVisibility(showCancel)
            })

        binding.cancelButton.setOnClickListener {
            viewModel.onCancelClicked()
        }
    }

    private fun setupPager() {
        cardsAdapter = CardsAdapter(this)
        binding.viewPager.adapter = cardsAdapter
        binding.viewPager.setPageTransformer(ZoomOutPageTransformer())

        // distinctUntilChanged skips a re-emitted identical id list, so the adapter is not reset
        // by notifyDataSetChanged for nothing.
        disposables.add(viewModel.cardIds
            .distinctUntilChanged()
            .subscribeMain { cardIds ->
                val wasEmpty = cardsAdapter?.itemCount == 0
                cardsAdapter?.setItems(cardIds)
                cardsAdapter?.notifyDataSetChanged()

                if (wasEmpty) {
                    // The cast needs currentCardIndex to hold a value by the time the first ids
                    // arrive.
                    val index = viewModel.currentCardIndex.value as Int
                    binding.viewPager.setCurrentItem(index, false)
                    // After 500 ms, resets the tab strip's scroll and selects the matching tab.
                    // For example, an index of 2 selects the tab labelled "3".
                    Handler(Looper.getMainLooper()).postDelayed({
                        binding.tabLayout.scrollX = 0
                        binding.tabLayout.getTabAt(index)?.select()
                    }, 500L)
                    this@CardContainerFragment.view?.visibility = View.VISIBLE
                    progressService.progressVisible.accept(false)
                }
            })

        // Each index from the view model smooth-scrolls the pager. After 50 ms, requestTransform
        // makes ZoomOutPageTransformer run again on the visible pages.
        disposables.add(viewModel.currentCardIndex
            .subscribeMain { index ->
                binding.viewPager.setCurrentItem(index, true)
                binding.viewPager.postDelayed({
                    binding.viewPager.requestTransform()
                }, 50L)
            })

        binding.viewPager.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Removing itself on the first call makes the height cap and cancel setup run once
                // per view.
                view.removeOnLayoutChangeListener(this)
                // If the activity is gone, the limit falls back to Integer.MAX_VALUE, which leaves
                // the height as laid out.
                val maxHeight = (
                        (activity?.resources?.getDimension(R.dimen.bcui_card_height_max)?.toInt())
                            ?: Integer.MAX_VALUE
                        )
                if (binding.viewPager.height > maxHeight) {
                    binding.viewPager.layoutParams.height = maxHeight
                }
                // The cancel button is wired only after this first layout pass, not in initialize.
                setupCancelButton()
            }
        })
    }

    private fun setupNavigation() {
        // Labels tabs from 1: position 0 shows "1". The binding teardown detaches the mediator
        // again.
        tabLayoutMediator = TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = (position + 1).toString()
        }
        tabLayoutMediator!!.attach()

        disposables.add(viewModel.backButtonEnabled
            .subscribeMain {
                binding.backButton.isEnabled = it
            })
        binding.backButton.setOnClickListener {
            viewModel.onBackButtonClicked()
        }

        disposables.add(viewModel.forwardButtonEnabled
            .subscribeMain {
                binding.forwardButton.isEnabled = it
            })
        binding.forwardButton.setOnClickListener {
            viewModel.onForwardButtonClicked()
        }

        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                // Reports true only while the user drags. Settling and idle states both report
                // false.
                viewModel.isScrolling.accept(state == ViewPager2.SCROLL_STATE_DRAGGING)
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                viewModel.onPageSelected(position, true)
            }
        })

        // The tab container and both arrows share one visibility, while the spacer always takes
        // the opposite one.
        disposables.add(viewModel.tabLayoutVisibility
            .subscribeMain { visible: Boolean ->
                binding.tabLayoutContainer.setBooleanVisibility(visible)
                binding.backButton.setBooleanVisibility(visible)
                binding.forwardButton.setBooleanVisibility(visible)
                binding.indicatorInvisibleSpacer.setBooleanVisibility(!visible)
            })
    }

    companion object {
        /**
         * Takes no arguments; all state comes from the injected view model.
         */
        fun createInstance(): CardContainerFragment = CardContainerFragment()
    }
}
