/*
 * Hosts the SDK's UI in a single fragment. In onCreate it applies the SDK theme to the activity,
 * registers the status-bar and locale observers, and subscribes the navigation, message and
 * permission services to the view model's request streams. The first view is requested only in
 * onViewCreated, after the context provider is set and any menu items from the arguments have been
 * handed over. Hide and show are forwarded as pause and resume, back presses always become back
 * navigation requests, and onDestroy disposes the subscribed services.
 */
package at.privatra.sdk.ui.features.privatra

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.features.provider.BCUiContextProviderImpl
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.locale.LocaleProvider
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager
import at.privatra.sdk.ui.utils.timber.TimberDebugTree
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import timber.log.Timber

internal class BCUiPrivatraFragmentImpl : BCUiPrivatraFragment(), KoinComponent {

    /**
     * Created in onCreate and disposed in onDestroy, so it must not be touched before onCreate
     * runs.
     */
    private lateinit var disposables: CompositeDisposable

    private val viewModel: BCUiPrivatraViewModel by viewModel()

    /**
     * Resolved lazily on first use, passing this fragment as the Koin definition parameter.
     */
    private val navigationService: NavigationService by inject { parametersOf(this) }
    private val messageService: MessageService by inject { parametersOf(this) }
    private val progressService: ProgressService by inject { parametersOf(this) }
    private val permissionService: PermissionService by inject { parametersOf(this) }
    private val statusBarColorManager: StatusBarColorManager by inject { parametersOf(this) }
    private val localeProvider: LocaleProvider by inject { parametersOf(this) }

    init {
        // One tree for the whole SDK, however many fragments are made.
        if (Timber.forest().none { it is TimberDebugTree }) Timber.plant(TimberDebugTree())
    }

    /**
     * Runs after onCreate has subscribed the services to the view model's streams. When arguments
     * exist, initialize runs before toFirstView. Without arguments, initialize is never called.
     */
    private fun setUpFirstView() {
        //Get menu items from argument if they were passed
        arguments?.let { populateViewModel(it, viewModel) }

        viewModel.toFirstView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sets the theme on the host activity, not only on this fragment. Nothing happens while
        // the fragment has no activity.
        activity?.setTheme(R.style.BCUi_Theme)

        // if the color was null, use the current activity's status bar color as rollback color
        if (StatusBarColorManager.rollbackColor == null) {
            // The rollback color sits on the companion, so only a fragment created while it is
            // still null records the activity's color. Later fragments keep the first recorded
            // value.
            StatusBarColorManager.rollbackColor = activity?.window?.statusBarColor
        }

        disposables = CompositeDisposable()

        // Subscribe to lifecycle events
        lifecycle.apply {
            // Lifecycle events do not fire when a fragment is hidden, so onHiddenChanged also
            // forwards hide and show to these observers by hand.
            addObserver(statusBarColorManager)
            addObserver(localeProvider)
        }

        // Subscribe this fragment to the view service events
        with(navigationService) { subscribeViewRequest(viewModel.navigationRequest) }
        with(messageService) { subscribeMessageRequests(viewModel.messageRequest) }
        with(permissionService) { subscribePermissionRequest(viewModel.permissionRequest) }

        // The progress service is assigned directly rather than subscribed to a stream.
        viewModel.progressService = progressService

        // Disposing this container in onDestroy disposes each of the three services.
        disposables.addAll(navigationService, messageService, permissionService)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bcui_fragment_privatra, container, false)
    }

    override fun onDestroy() {
        permissionService.dispose()
        disposables.dispose()
        super.onDestroy()
    }

    /**
     * Hiding counts as a pause for the observers and the view model. Showing again resumes only
     * the observers; the view model gets no resume call.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            statusBarColorManager.onPause(this)
            localeProvider.onPause(this)
            viewModel.onPause()
        } else {
            statusBarColorManager.onResume(this)
            localeProvider.onResume(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reset on every view creation so the provider wraps the current activity.
        BCUiSdk.setContextProvider(BCUiContextProviderImpl(requireActivity()))
        setUpFirstView()
    }

    /**
     * Always reports the press as handled and leaves the actual outcome to the navigation service.
     */
    override fun onBackPressed(): Boolean {
        navigationService.executeNavigationRequest(BackNavigationRequest())
        return true
    }

    internal companion object {

        private fun populateViewModel(arguments: Bundle, viewModel: BCUiPrivatraViewModel) {
            // Null when the key is absent, and passed to initialize unchanged.
            val menuItems = arguments.getParcelableArrayList<BCCardMenuSectionItem>("EXTRA_MENU_ITEMS")
            viewModel.initialize(menuItems)
        }

        /**
         * Create a new Instance of [BCUiPrivatraFragmentImpl] with optional menu items as parameter.
         *
         * @param menuItems [List] of [BCCardMenuSectionItem] models to provide on fragment creation
         */
        fun createInstance(menuItems: List<BCCardMenuSectionItem>? = null): BCUiPrivatraFragment = BCUiPrivatraFragmentImpl().apply {
            // With null menuItems no arguments are set. Null entries are dropped, so [a, null, b]
            // is stored as [a, b].
            if (menuItems != null) {
                val arguments = Bundle(1)
                arguments.putParcelableArrayList(
                    "EXTRA_MENU_ITEMS",
                    ArrayList(menuItems.filterNotNull())
                )
                this@apply.arguments = arguments
            }
        }
    }
}
