package at.privatra.sdk.ui.features.scan

import android.view.ViewGroup

/**
 * Reads codes from the camera into the scan screen. The SDK bundles none (the camera is a
 * device); the host app sets one in [BCUiScanFragment.decoder].
 */
interface ScanDecoder {
    /** Shows the camera preview in [preview] and calls [onCode] with each decoded code. */
    fun start(preview: ViewGroup, onCode: (String) -> Unit)

    fun stop()
}
