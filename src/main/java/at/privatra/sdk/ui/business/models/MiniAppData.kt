/*
 * Reads the mini app's result URLs from its code on every access, since no parsed value is cached.
 */
package at.privatra.sdk.ui.business.models

import android.net.Uri

/**
 * A mini app's payment request. The result URLs are the x-callback-url parameters of the code,
 * empty when absent.
 */
class MiniAppData(val code: String, val keepMiniAppOpen: Boolean) {
    val isOverlayWebView: Boolean
        get() = keepMiniAppOpen
    val xSuccess: String
        get() = parameter("x-success")
    val xError: String
        get() = parameter("x-error")
    val xCancel: String
        get() = parameter("x-cancel")

    private fun parameter(name: String): String = try {
        // getQueryParameter throws for non-hierarchical URIs such as mailto:x; the catch turns
        // that into an empty string.
        Uri.parse(code).getQueryParameter(name) ?: ""
    } catch (e: Exception) {
        ""
    }
}
