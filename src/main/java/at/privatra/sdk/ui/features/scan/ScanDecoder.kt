/*
 * The contract between the scan screen and the code reader: the screen calls start with its
 * preview container on resume and stop on pause.
 */
package at.privatra.sdk.ui.features.scan

import android.view.ViewGroup

/**
 * Reads codes from the camera into the scan screen. The camera is a device: the SDK starts with
 * ScanDecoderStandIn (stubs/), kept in [BCUiScanFragment.decoder].
 */
interface ScanDecoder {
    /** Shows the camera preview in [preview] and calls [onCode] with each decoded code. */
    fun start(preview: ViewGroup, onCode: (String) -> Unit)

    fun stop()
}
