/*
 * Shows one card in a fragment. Its barcode, card info, card overlay, payment overlay and waiting
 * views follow the visibility and view-model streams of a CardCellViewModel. The card id travels
 * in the arguments set by createInstance and is handed to the view model whenever a view is bound.
 * onCreate must run first, because it creates the disposable container. onCreateView inflates the
 * binding and hosts a provided loading fragment, and onViewCreated subscribes all streams on the
 * main thread. Subscriptions are cleared on view teardown and disposed in onDestroy.
 */
package at.privatra.sdk.ui.features.card.cardcell

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentCardCellBinding
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.isDarkMode
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.utils.rx.subscribeMain

import io.reactivex.rxjava3.disposables.CompositeDisposable

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

internal class CardCellFragment : BCUiBaseFragment(), KoinComponent {
    companion object {

        /**
         * Stores the id under the key that initializeViewModel reads. A fragment created another
         * way has no arguments, so bindViewModels skips initialization for it.
         */
        fun createInstance(cardId: String): CardCellFragment {
            val cardCell = CardCellFragment()
            val bundle = Bundle(1)
            bundle.putString("EXTRA_CARD_ID", cardId)
            cardCell.arguments = bundle
            return cardCell
        }

        private fun initializeViewModel(bundle: Bundle, viewModel: CardCellViewModel) {
            // Throws when arguments exist but hold no card id.
            val cardId = bundle.getString("EXTRA_CARD_ID") ?: throw Exception("Card id not set!")
            viewModel.initialize(cardId)
        }
    }

    /**
     * Replaced in onCreateView with a binding inflated against the real container. When the view
     * is torn down, its subscriptions end; bindViewModels makes them again for the next one.
     */
    private var binding: BcuiFragmentCardCellBinding by viewLifecycleLazy({ disposables.clear() }) {
        BcuiFragmentCardCellBinding.inflate(layoutInflater, null, false)
    }

    private val cardCellViewModel: CardCellViewModel by viewModel()
    private val providerRepository: ProviderRepository by inject()

    /**
     * Created in onCreate so that it outlives each view. clear() on view teardown leaves it
     * reusable for the next view, while dispose() in onDestroy ends it for good.
     */
    private lateinit var disposables: CompositeDisposable

    private fun bindViewModels() {
        // Runs on every view creation, so initialize is called again with the same id after the
        // view is recreated.
        arguments?.apply {
            initializeViewModel(this, cardCellViewModel)
        }

        // Each subscription writes into the current binding. The binding delegate clears all of
        // them when the view is torn down, and the next onViewCreated adds them again.
        disposables.add(
            cardCellViewModel.barcodeViewVisibility.subscribeMain {
                binding.barcodeView.setBooleanVisibility(it)
            }
        )

        disposables.add(cardCellViewModel.barcodeViewModel.subscribeMain {
            binding.barcodeView.setViewModel(it)
        })

        disposables.add(
            cardCellViewModel.cardInfoViewVisibility.subscribeMain {
                binding.cardInfoView.setBooleanVisibility(it)
            }
        )

        disposables.add(cardCellViewModel.cardInfoViewModel.subscribeMain {
            binding.cardInfoView.setViewModel(it)
        })

        disposables.add(
            cardCellViewModel.cardOverlayViewVisibility.subscribeMain {
                binding.cardOverlayView.setBooleanVisibility(it)
            }
        )

        disposables.add(cardCellViewModel.cardOverlayViewModel.subscribeMain {
            binding.cardOverlayView.setViewModel(it)
        })

        disposables.add(
            cardCellViewModel.paymentOverlayViewVisibility.subscribeMain {
                binding.paymentOverlayView.setBooleanVisibility(it)
            }
        )

        disposables.add(cardCellViewModel.paymentOverlayViewModel.subscribeMain {
            binding.paymentOverlayView.setViewModel(it)
        })

        disposables.add(
            cardCellViewModel.waitingViewVisibility.subscribeMain {
                binding.waitingView.setBooleanVisibility(it)
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.setTheme(R.style.BCUi_Theme)
        // Has to exist before onViewCreated, since bindViewModels adds to it.
        disposables = CompositeDisposable()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = BcuiFragmentCardCellBinding.inflate(inflater, container, false)
        // If dark mode is enabled, the loading indicator needs to be light
        val loadingIndicatorStyle = context?.let {
            when {
                it.isDarkMode -> BCUiLoadingIndicatorStyle.LIGHT
                else -> BCUiLoadingIndicatorStyle.DARK
            }
        } ?: BCUiLoadingIndicatorStyle.DARK

        // The loading fragment is placed only if it is not already added. A missing provider and a
        // null loading view both end in the exception. commitAllowingStateLoss commits even after
        // state is saved, at the cost that the change may be dropped on restore.
        providerRepository.loadingViewProvider
            ?.getLoadingView(loadingIndicatorStyle)
            ?.also {
                if (!it.isAdded) {
                    childFragmentManager.beginTransaction()
                        .replace(R.id.loadingContainerCardCell, it)
                        .commitAllowingStateLoss()
                }
            } ?: throw Exception("Loading view provider provider not set!")

        return binding.root
    }

    override fun onDestroy() {
        // Disposed before super.onDestroy().
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Subscribes only after the binding is inflated, so even the first replayed values reach
        // real views.
        bindViewModels()
    }
}
