/*
 * Shows the welcome screen with one button that hands control to the view model. Navigation runs
 * through a NavigationService built for this fragment. That service subscribes to the view model's
 * navigation requests in onCreate and is disposed in onDestroy, so requests are followed for the
 * fragment's whole life and not only while its view exists.
 */
package at.privatra.sdk.ui.features.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentWelcomeBinding
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class BCUiWelcomeFragment : BCUiBaseFragment(), KoinComponent {

    private val viewModel: BCUiWelcomeViewModel by viewModel()
    private val navigationService: NavigationService by inject { parametersOf(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the view is inflated, so the layout uses the SDK theme.
        activity?.setTheme(R.style.BCUi_Theme)
        navigationService.subscribeViewRequest(viewModel.navigationRequest)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BcuiFragmentWelcomeBinding.inflate(inflater, container, false)
        binding.button.setOnClickListener { viewModel.onContinue() }
        return binding.root
    }

    override fun onDestroy() {
        navigationService.dispose()
        super.onDestroy()
    }

    companion object {
        fun createInstance(): BCUiWelcomeFragment = BCUiWelcomeFragment()
    }
}
