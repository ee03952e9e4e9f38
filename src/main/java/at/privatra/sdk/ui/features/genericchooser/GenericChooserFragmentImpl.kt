/*
 * Shows a titled list of chooser items, with a loading view in place of the list while the list is
 * empty. The title and list travel in the fragment's arguments. Each time a view is created,
 * `bindData` copies them into the view model and subscribes to its item relay, rebuilding the
 * adapter on each emission. A tap posts the chosen position through the view model. The loading
 * view comes from the provider repository and sits in a child fragment container; without a
 * provider the view is not created.
 */
package at.privatra.sdk.ui.features.genericchooser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentGenericChooserBinding
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.isDarkMode
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.presentation.extensions.setDivider
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.inject

internal class GenericChooserFragmentImpl: GenericChooserFragment(), KoinComponent {
    private val viewModel by viewModel<GenericChooserViewModel>()
    private val providerRepository by inject<ProviderRepository>()
    private var binding by viewLifecycleLazy {
        BcuiFragmentGenericChooserBinding.inflate(layoutInflater, null, false)
    }
    private lateinit var disposables: CompositeDisposable

    companion object {

        private const val EXTRA_TITLE = "EXTRA_TITLE"
        private const val EXTRA_MODEL = "EXTRA_MODEL"

        /**
         * A null list is stored as null, which the view model later turns into an empty list, so
         * the loading view shows.
         */
        fun createInstance(title: String, list: List<GenericChooserModel>?): GenericChooserFragment = GenericChooserFragmentImpl().apply {
            arguments = Bundle(2).apply {
                putString(EXTRA_TITLE, title)
                putParcelableArrayList(EXTRA_MODEL, list?.toCollection(ArrayList()))
            }
        }

        private fun restoreFromBundle(bundle: Bundle, model: GenericChooserViewModel) {
            model.run {
                this.title = bundle.getString(EXTRA_TITLE)
                update(bundle.getParcelableArrayList<GenericChooserModel>(EXTRA_MODEL)?.toList())
            }

        }
    }

    /**
     * If the fragment has no arguments, the list reaches only the view model.
     */
    override fun update(list: List<GenericChooserModel>?) {
        viewModel.update(list)
        arguments?.putParcelableArrayList(EXTRA_MODEL, list?.toCollection(ArrayList()))
    }

    private fun bindData() {
        // Arguments are read again each time the view is created; `update` stores its list there
        // too, so the list given last is shown.
        arguments?.let { restoreFromBundle(it, viewModel) }
        binding.title.text = viewModel.title
        disposables.add(viewModel.items.subscribeMain { list ->
            binding.recyclerView.setupRecyclerView(list)
            binding.recyclerView.setBooleanVisibility(list.isNotEmpty())
            binding.loadingContainer.setBooleanVisibility(list.isEmpty())
        })
    }

    /**
     * Sets a new layout manager on each emission, and a new adapter when the list is not null. A
     * null list keeps the previous adapter.
     */
    private fun RecyclerView.setupRecyclerView(list: List<GenericChooserModel>?) {
        layoutManager = LinearLayoutManager(requireContext())
        list?.let {
            adapter = GenericChooserAdapter(it) { position ->
                viewModel.onSelected(position)
            }
        }
        setDivider(resources.getDimension(R.dimen.bcui_margin).toInt())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
        // Made once per fragment, not per view. `onDestroyView` only clears it so it can be
        // reused, and `onDestroy` disposes it.
        disposables = CompositeDisposable()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = BcuiFragmentGenericChooserBinding.inflate(inflater, container, false)

        // Uses a light indicator on a dark theme and a dark one otherwise; with no context the
        // theme counts as not dark.
        val loadingIndicatorType = when {
            context?.isDarkMode ?: false -> BCUiLoadingIndicatorStyle.LIGHT
            else -> BCUiLoadingIndicatorStyle.DARK
        }
        providerRepository.loadingViewProvider?.getLoadingView(loadingIndicatorType)?.run {
            // A loading fragment that is already added is left as it is, with no new transaction.
            if (isAdded.not()) {
                this@GenericChooserFragmentImpl.childFragmentManager.beginTransaction().apply {
                    replace(R.id.loadingContainer, this@run)
                    commitAllowingStateLoss()
                }
            }
            return binding.root

        } ?: throw Exception("Loading view provider provider not set!")
    }

    override fun onDestroyView() {
        // The subscriptions live as long as the view; `bindData` makes them again for a new one.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindData()
    }
}
