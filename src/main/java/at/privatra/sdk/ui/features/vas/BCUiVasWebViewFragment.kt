/*
 * Extends the base web view fragment with the VAS bridge. The base calls setUpWebView from
 * onCreateView before any page loads, and that call wires the bridge to the view model and
 * registers it with the page. Requests from the page reach the view model. Answers that must go
 * back, such as location, loyalty data and the can-pay flag, are pushed into the page through
 * callJs. The view model's share, location and navigation relays are subscribed for each view and
 * cleared in onDestroyView.
 */
package at.privatra.sdk.ui.features.vas

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragmentImpl
import at.privatra.sdk.ui.presentation.views.bottomsheet.BCUiBottomSheetFragment
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The VAS (value-added services) web page, shown in the payment screen's footer or as an overlay
 * sheet. The page talks to the app through [VasWebViewJSBridge], added as the JavaScript object
 * [JS_INTERFACE]; answers go back to the page by calling window.[JS_ON_CAN_PAY],
 * window.[JS_ON_LOYALTY], window.[JS_ON_GEO] and window.[JS_ON_CARD] when the page defines them.
 */
open class BCUiVasWebViewFragment : BCUiWebViewFragmentImpl() {

    private val vasViewModel: BCUiVasWebViewViewModel by viewModel()
    private val disposables = CompositeDisposable()
    private var currentCardId: String? = null

    /**
     * Loyalty data is quoted as a JSON string literal, and the can-pay Boolean is passed as the
     * literal true or false.
     */
    internal val bridge = VasWebViewJSBridge(
        onLoyaltyData = { callJs(JS_ON_LOYALTY, JSONObject.quote(it)) },
        onCanPay = { callJs(JS_ON_CAN_PAY, it.toString()) },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing key both default to showing the progress bar.
        isProgressBarEnabled = arguments?.getBoolean(EXTRA_PROGRESS, true) ?: true
    }

    override fun setUpWebView(webView: WebView) {
        bridge.callback = vasViewModel
        // Inside the payment screen the page is that screen's footer; under any other parent it
        // counts as an overlay, and payment events carry this flag.
        vasViewModel.isOverlayWebView = parentFragment !is BCUiPaymentFragment
        webView.addJavascriptInterface(bridge, JS_INTERFACE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        disposables.add(vasViewModel.shareRequest.subscribeMain { content ->
            val send = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, content).setType("text/plain")
            startActivity(Intent.createChooser(send, null))
        })
        // Both coordinates go out as one string, for example latitude 48.2 and longitude 16.4
        // become "48.2,16.4".
        disposables.add(vasViewModel.location.subscribeMain { (lat, lon) -> callJs(JS_ON_GEO, "$lat,$lon") })
        // Only a bottom sheet parent can hide its navigation; under any other parent the value is
        // ignored.
        disposables.add(vasViewModel.navigationVisible.subscribeMain { (parentFragment as? BCUiBottomSheetFragment)?.setNavigationVisible(it) })
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    override fun onPageError(description: String?) = vasViewModel.onError()

    /**
     * Tells the page which card is selected.
     */
    open fun setCurrentCardId(cardId: String) {
        currentCardId = cardId
        callJs(JS_ON_CARD, JSONObject.quote(cardId))
    }

    private fun callJs(function: String, args: String) {
        // The guard stops an error when the page has not defined the function, and with no web
        // view nothing runs. For example, card "c1" becomes window.native_bc_on_card &&
        // window.native_bc_on_card("c1").
        webView?.evaluateJavascript("window.$function && window.$function($args)", null)
    }

    companion object {
        const val JS_INTERFACE = "NativeBridge"
        const val JS_ON_CAN_PAY = "native_bc_on_can_pay"
        const val JS_ON_LOYALTY = "native_bc_on_loyalty"
        const val JS_ON_GEO = "native_bc_on_geo"
        const val JS_ON_CARD = "native_bc_on_card"
        private const val EXTRA_OPTIONS = "EXTRA_OPTIONS"
        private const val EXTRA_PROGRESS = "EXTRA_PROGRESS"

        /**
         * [options] are the page's overlay options (kept with the fragment); [showProgress] turns
         * the loading indicator on.
         */
        fun createInstance(options: String?, showProgress: Boolean): BCUiVasWebViewFragment =
            BCUiVasWebViewFragment().apply {
                arguments = Bundle(2).apply {
                    putString(EXTRA_OPTIONS, options)
                    putBoolean(EXTRA_PROGRESS, showProgress)
                }
            }
    }
}
