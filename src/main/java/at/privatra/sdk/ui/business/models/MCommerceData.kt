/*
 * Holds an inter-app request's fields and reports its outcome by opening one of its callback URLs,
 * with the result appended as query parameters.
 */
package at.privatra.sdk.ui.business.models

import android.app.Activity
import android.content.Intent
import android.net.Uri
import at.privatra.sdk.token.BCTokenException

/**
 * A request from another app, received through the URL scheme. The result goes back by opening
 * the request's x-success (with token and barcode), x-error (with errorMessage) or x-cancel URL.
 */
class MCommerceData(
    val requestType: RequestType,
    val token: String? = null,
    val code: String? = null,
    val price: String? = null,
    val currencyCode: String? = null,
    val merchant: String? = null,
    private val xSuccess: String? = null,
    private val xError: String? = null,
    private val xCancel: String? = null,
) {
    enum class RequestType {
        BARCODE_REQUEST,
        PAYMENT_REQUEST,
        VAS_REQUEST,
    }

    fun finishWithSuccess(activity: Activity, token: String, barcode: String) =
        open(activity, xSuccess, "token" to token, "barcode" to barcode)

    /**
     * A null exception message is sent as an empty errorMessage.
     */
    fun finishWithError(activity: Activity, error: BCTokenException) =
        open(activity, xError, "errorMessage" to (error.message ?: ""))

    fun finishWithCancel(activity: Activity) = open(activity, xCancel)

    private fun open(activity: Activity, url: String?, vararg parameters: Pair<String, String>) {
        // With no callback URL for the outcome, nothing is opened and the requesting app gets no
        // reply.
        if (url.isNullOrEmpty()) {
            return
        }
        val uri = Uri.parse(url).buildUpon()
        parameters.forEach { uri.appendQueryParameter(it.first, it.second) }
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri.build()))
    }
}
