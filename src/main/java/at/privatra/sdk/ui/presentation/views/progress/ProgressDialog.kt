/*
 * A frameless DialogFragment that covers the screen while work is running. onViewCreated asks
 * ProviderRepository's loading view provider for a fragment styled for the current theme. When one
 * is returned, it replaces the built-in indicator in the progress container. Without a provider,
 * or when the provider returns null, the built-in indicator stays.
 */
package at.privatra.sdk.ui.presentation.views.progress

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.extensions.isDarkMode
import org.koin.core.component.inject

/**
 * A full-screen, see-through dialog that blocks the screen while something loads. It shows the loading view of the
 * host's loading view provider, else a plain progress indicator.
 */
class ProgressDialog : DialogFragment(), KoinComponent {

    private val providerRepository: ProviderRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate because a dialog style must be applied before the dialog is created.
        setStyle(STYLE_NO_FRAME, R.style.BCUi_ProgressDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bcui_dialog_progress, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If dark mode is enabled, the loading indicator needs to be light
        val style = if (requireContext().isDarkMode) BCUiLoadingIndicatorStyle.LIGHT else BCUiLoadingIndicatorStyle.DARK
        val loadingView = providerRepository.loadingViewProvider?.getLoadingView(style) ?: return
        // A fragment that is already added cannot be added a second time, so in that case the
        // plain indicator stays.
        if (!loadingView.isAdded) {
            view.findViewById<View>(R.id.progressIndicator).visibility = View.GONE
            // Allowing state loss lets the loading view be inserted even when the dialog appears
            // after state is saved.
            childFragmentManager.beginTransaction().replace(R.id.progressContainer, loadingView).commitAllowingStateLoss()
        }
    }

    companion object {
        fun createInstance(): ProgressDialog = ProgressDialog()
    }
}
