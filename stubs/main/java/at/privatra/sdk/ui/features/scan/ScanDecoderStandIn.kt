/*
 * Stand-in for the camera's code decoder of the scan screen (the camera is a device that
 * Robolectric lacks): it shows no preview and hands the codes given to deliver() to the scan
 * screen as if they had been decoded.
 */
package at.privatra.sdk.ui.features.scan

import android.view.ViewGroup

class ScanDecoderStandIn : ScanDecoder {
    private var onCode: ((String) -> Unit)? = null

    override fun start(preview: ViewGroup, onCode: (String) -> Unit) {
        this.onCode = onCode
    }

    override fun stop() {
        onCode = null
    }

    /** Hands [code] to the running scan screen; false when no scan screen is running. */
    fun deliver(code: String): Boolean = onCode?.let { it(code); true } ?: false
}
