/*
 * Hosts the Bluebuy flow in two child containers, a loading view and a step fragment, and toggles
 * between them as the view model reports progress. createInstance stores the machine value in the
 * arguments, which onViewCreated passes to the view model's initialize. The services wired to the
 * view model's request streams live from onCreate to onDestroy in disposables, while the progress
 * subscription lives from onCreateView to onDestroyView in viewDisposables.
 */
package at.privatra.sdk.ui.features.bluebuy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentBluebuyBinding
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.isDarkMode
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.utils.rx.subscribeMain
import at.privatra.sdk.ui.utils.timber.TimberDebugTree
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import timber.log.Timber

internal class BCUiBluebuyFragmentImpl : BCUiBluebuyFragment(), KoinComponent {

    init {
        // One tree for the whole SDK, however many fragments are made.
        if (Timber.forest().none { it is TimberDebugTree }) Timber.plant(TimberDebugTree())
    }

    companion object {
        private const val EXTRA_MACHINE = "EXTRA_MACHINE"

        fun createInstance(machine: String?): BCUiBluebuyFragment {
            val fragment = BCUiBluebuyFragmentImpl()
            fragment.arguments = Bundle(1).apply { putString(EXTRA_MACHINE, machine) }
            return fragment
        }

        private fun initializeModel(arguments: Bundle, viewModel: BCUiBluebuyViewModel) {
            viewModel.initialize(arguments.getString(EXTRA_MACHINE))
        }
    }

    private var binding by viewLifecycleLazy { BcuiFragmentBluebuyBinding.inflate(layoutInflater, null, false) }

    private val viewModel by viewModel<BCUiBluebuyViewModel>()
    private val navigationService by inject<NavigationService> { parametersOf(this) }
    private val messageService by inject<MessageService> { parametersOf(this) }
    private val permissionService by inject<PermissionService> { parametersOf(this) }
    private val providerRepository by inject<ProviderRepository>()

    /**
     * Created in onCreate and disposed in onDestroy, so it spans the fragment's whole lifetime
     * rather than a single view.
     */
    private lateinit var disposables: CompositeDisposable
    // The progress subscription of the current view; cleared when the view is destroyed.
    private val viewDisposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.setTheme(R.style.BCUi_Theme)
        disposables = CompositeDisposable()

        navigationService.subscribeViewRequest(viewModel.navigationRequest)
        messageService.subscribeMessageRequests(viewModel.messageRequest)
        permissionService.subscribePermissionRequest(viewModel.permissionRequest)
        // the view services are disposed together with the fragment
        disposables.addAll(navigationService, messageService, permissionService)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = BcuiFragmentBluebuyBinding.inflate(inflater, container, false)

        // The indicator style is the opposite of the UI mode: dark mode gets LIGHT, while a null
        // context or light mode gets DARK.
        val styleType = if (context?.isDarkMode == true) {
            BCUiLoadingIndicatorStyle.LIGHT
        } else {
            BCUiLoadingIndicatorStyle.DARK
        }
        // Without a registered loading view provider, creating the view fails with an exception,
        // so the provider must be set before this fragment is shown.
        val loadingView = providerRepository.loadingViewProvider?.getLoadingView(styleType)
                ?: throw Exception("Loading view provider provider not set!")
        // The returned fragment is placed in loadingContainer only when it is not already added,
        // so the same instance is never added twice.
        if (!loadingView.isAdded) {
            childFragmentManager.beginTransaction().apply {
                replace(R.id.loadingContainer, loadingView)
                commitAllowingStateLoss()
            }
        }

        // Only one of the two containers is visible at a time; INVISIBLE keeps the hidden
        // container's layout space.
        viewDisposables.add(viewModel
                .showProgress
                .subscribeMain { inProgress ->
                    binding.fragmentContainer.visibility = if (inProgress) View.INVISIBLE else View.VISIBLE
                    binding.loadingContainer.visibility = if (inProgress) View.VISIBLE else View.INVISIBLE
                })

        return binding.root
    }

    override fun onDestroyView() {
        // Uses clear rather than dispose so the container stays usable for the next view this
        // fragment creates.
        viewDisposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On recreation the child fragment manager restores the step fragment, so a new one is
        // added only when the container is empty.
        if (childFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            childFragmentManager.beginTransaction().replace(R.id.fragmentContainer, BluebuyStepFragment()).commitAllowingStateLoss()
        }
        // Runs each time a view is created, so initialize can be called again on the same view
        // model with the same machine value.
        loadArguments()
    }

    private fun loadArguments() {
        val fragmentArgs = arguments ?: return
        initializeModel(fragmentArgs, viewModel)
    }

}
