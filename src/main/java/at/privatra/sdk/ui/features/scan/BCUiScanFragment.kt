/*
 * Wires the scan layout to BCUiScanViewModel and runs the shared decoder only while the fragment
 * is resumed. onResume starts the decoder on the preview container, and onPause stops it.
 */
package at.privatra.sdk.ui.features.scan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentScanBinding
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.injection.KoinComponent
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The scanner screen: camera preview of the [decoder], a close button and the BlueBuy button.
 */
class BCUiScanFragment : BCUiBaseFragment(), KoinComponent {

    private val viewModel: BCUiScanViewModel by viewModel()
    /**
     * Null outside the view's lifetime, so onResume skips the decoder when there is no view.
     */
    private var binding: BcuiFragmentScanBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BcuiFragmentScanBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.closeButton.setOnClickListener { viewModel.onClose() }
        // Read from the config once per view creation; a config change shows up on the next view.
        binding.bluetoothButton.visibility = if (viewModel.showBluetoothButton) View.VISIBLE else View.GONE
        binding.bluetoothButton.setOnClickListener { viewModel.onBluetoothButton() }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Each decoded code goes to the view model, which posts only the first one.
        binding?.let { b -> decoder?.start(b.preview) { viewModel.onCode(it) } }
    }

    override fun onPause() {
        // The decoder is stopped on every pause, so it never runs while the screen is paused.
        decoder?.stop()
        super.onPause()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    companion object {
        /**
         * Decodes the camera's codes: the camera is a device, so this starts as the stand-in of stubs/.
         */
        @JvmStatic
        var decoder: ScanDecoder? = ScanDecoderStandIn()

        fun createInstance(): BCUiScanFragment = BCUiScanFragment()
    }
}
