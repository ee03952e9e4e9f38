/*
 * Exposes native functions to JavaScript in a WebView and forwards each call to the host. Every
 * exposed method only posts a task to the main-thread handler. That task reads the current
 * callback and, if one is set, hands it the arguments. The can-pay and loyalty requests differ:
 * they fetch a value from the callback and pass it to a listener given in the constructor, because
 * the JavaScript call itself returns nothing. The callback is read when the task runs, so it can
 * be set or replaced at any time, and calls made while it is null are dropped.
 */
package at.privatra.sdk.ui.features.vas

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import org.json.JSONObject

internal class VasWebViewJSBridge constructor(
    onLoyaltyData: (loyaltyData: String) -> Unit,
    onCanPay :  (canPay: Boolean) -> Unit
) {
    /**
     * Gets the loyalty data that the callback returns on each loyalty request from JavaScript.
     */
    private val loyaltyDataListener: (loyaltyData: String) -> Unit = onLoyaltyData
    /**
     * Gets the callback's can-pay answer each time JavaScript asks.
     */
    private val canPayListener :  (canPay: Boolean) -> Unit = onCanPay
    /**
     * Host that carries out the requested actions; while it is null, every bridged call is
     * silently ignored.
     */
    var callback: VasWebViewCallback? = null
    /**
     * JavaScript interface methods run on a WebView thread, not the main thread, so every call is
     * posted here and runs on the main looper in arrival order.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Takes an opaque parameter string from JavaScript and passes it to the callback's onPayment
     * unchanged.
     */
    @JavascriptInterface
    fun native_bc_initiate_payment(paymentParams: String) {
        // Inside this lambda, `this` is the bridge, not the Runnable, so the bridge passes itself
        // to the helper.
        mainHandler.post(){
            runPayment(this, paymentParams)
        }
    }

    private fun runPayment(vasWebViewJSBridge: VasWebViewJSBridge, paymentParams: String) {
        vasWebViewJSBridge.callback?.onPayment(paymentParams)
    }

    /**
     * Forwards its parameters to the same onPayment handler as a plain payment, so the two calls
     * are not told apart here.
     */
    @JavascriptInterface
    fun native_bc_initiate_merchant_token_payment(paymentParams: String) {
        mainHandler.post(){
            runMerchantTokenPayment(this, paymentParams)
        }
    }

    private fun runMerchantTokenPayment(vasWebViewJSBridge: VasWebViewJSBridge, paymentParams: String) {
        vasWebViewJSBridge.callback?.onPayment(paymentParams)
    }

    @JavascriptInterface
    fun native_bc_can_pay() {
        mainHandler.post(){
            runCanPay(this)
        }
    }

    /**
     * Answers through canPayListener only when a callback is set; with no callback, the listener
     * is not called at all.
     */
    private fun runCanPay(vasWebViewJSBridge: VasWebViewJSBridge) {
        vasWebViewJSBridge.callback?.let {
            canPayListener.invoke(it.getCanPay())
        }
    }

    @JavascriptInterface
    fun native_bc_vibrate() {
        mainHandler.post(){
            runVibrate(this)
        }
    }

    private fun runVibrate(vasWebViewJSBridge: VasWebViewJSBridge) {
        vasWebViewJSBridge.callback?.onVibrate()
    }

    @JavascriptInterface
    fun native_bc_open_external(url: String) {
        mainHandler.post(){
            runOpenExternal(this, url)
        }
    }

    private fun runOpenExternal(vasWebViewJSBridge: VasWebViewJSBridge, url: String) {
        vasWebViewJSBridge.callback?.loadExternalBrowser(url)
    }

    @JavascriptInterface
    fun native_bc_open_internal(url: String) {
        mainHandler.post(){
            runOpenInternal(this, url)
        }
    }

    private fun runOpenInternal(vasWebViewJSBridge: VasWebViewJSBridge, url: String) {
        vasWebViewJSBridge.callback?.onLoad(url)
    }

    /**
     * Expects params to be a JSON object string; openWebViewOverlay reads its fields on the main
     * thread.
     */
    @JavascriptInterface
    fun native_bc_open_webview_overlay_with_url(params: String) {
        mainHandler.post(){
            openWebViewOverlay(params,this)
        }
    }

    /**
     * "url" is required: if it is absent, or params is not valid JSON, the outer catch swallows
     * the exception and nothing is forwarded. "title", "options" and "miniAppId" become null when
     * their keys are absent.
     */
    private fun openWebViewOverlay(params: String, vasWebViewJSBridge: VasWebViewJSBridge) {
        try {
            val jsonObject = JSONObject(params)
            val url = jsonObject.getString("url")
            val title = if (jsonObject.has("title")) jsonObject.getString("title") else null
            val options = if (jsonObject.has("options")) jsonObject.getString("options") else null
            // Defaults to full height. For example, {"url":"u","heightInPercent":"60"} gives 60,
            // while a missing key or "abc" leaves 100. Any integer is forwarded without being
            // limited to a range.
            var heightInPercent = 100
            try {
                heightInPercent = jsonObject.getString("heightInPercent").toInt()
            } catch (e: Exception) {
                // missing or invalid height keeps the default
            }
            val miniAppId =
                if (jsonObject.has("miniAppId")) jsonObject.getString("miniAppId") else null
            vasWebViewJSBridge.callback?.onOverlayWebView(
                url,
                title,
                heightInPercent,
                options,
                miniAppId
            )
        } catch (e: Exception) {
            // malformed parameters are ignored
        }

    }

    @JavascriptInterface
    fun native_bc_minimize_webview() {
        mainHandler.post(){
            runMinimizeWebView()
        }
    }

    private fun runMinimizeWebView() {
    }

    @JavascriptInterface
    fun native_bc_set_mini_app_tracking_id(id: String) {
        mainHandler.post(){
            runSetMiniAppId(this, id)
        }
    }

    /**
     * Passes the tracking id to setMiniAppId exactly as JavaScript sent it.
     */
    private fun runSetMiniAppId(vasWebViewJSBridge: VasWebViewJSBridge, id: String) {
        vasWebViewJSBridge.callback?.setMiniAppId(id)
    }

    @JavascriptInterface
    fun native_bc_close_miniapp() {
        mainHandler.post(){
            runCloseMiniApp(this)
        }
    }

    private fun runCloseMiniApp(vasWebViewJSBridge: VasWebViewJSBridge) {
        vasWebViewJSBridge.callback?.onClose()
    }

    @JavascriptInterface
    fun native_bc_refresh_history() {
        mainHandler.post(){
            runRefreshHistory()
        }
    }

    private fun runRefreshHistory() {
    }

    @JavascriptInterface
    fun native_bc_share_string(content: String) {
        mainHandler.post(){
            runShare(this, content)
        }
    }

    private fun runShare(vasWebViewJSBridge: VasWebViewJSBridge, content: String) {
        vasWebViewJSBridge.callback?.share(content)
    }

    @JavascriptInterface
    fun native_bc_request_review() {
        mainHandler.post(){
            runRequestReview(this)
        }
    }

    private fun runRequestReview(vasWebViewJSBridge: VasWebViewJSBridge) {
        vasWebViewJSBridge.callback?.requestReview()
    }

    @JavascriptInterface
    fun native_bc_scan_code() {
        mainHandler.post(){
            runScanCode(this)
        }
    }

    private fun runScanCode(vasWebViewJSBridge: VasWebViewJSBridge) {
        vasWebViewJSBridge.callback?.onScanner()
    }

    @JavascriptInterface
    fun native_bc_play_sound(soundType: String){
        mainHandler.post(){
            runPlaySound(this, soundType)
        }
    }

    /**
     * Forwards soundType as raw text; onSound decides what it means.
     */
    private fun runPlaySound(vasWebViewJSBridge: VasWebViewJSBridge, soundType: String) {
        vasWebViewJSBridge.callback?.onSound(soundType)
    }


    @JavascriptInterface
    fun native_bc_hide_navigation() {
        mainHandler.post(){
            runHideNavigation(this)
        }
    }

    /**
     * This call and runShowNavigation act only on the callback's current bottom sheet.
     */
    private fun runHideNavigation(vasWebViewJSBridge: VasWebViewJSBridge) {
        vasWebViewJSBridge.callback?.hideNavigationOfCurrentBottomSheet()
    }

    @JavascriptInterface
    fun native_bc_show_navigation() {
        mainHandler.post(){
            runShowNavigation(this)
        }
    }

    private fun runShowNavigation(vasWebViewJSBridge: VasWebViewJSBridge) {
        vasWebViewJSBridge.callback?.showNavigationOfCurrentBottomSheet()
    }

    @JavascriptInterface
    fun native_bc_app_focus() {
        mainHandler.post(){
            runAppFocus()
        }
    }

    private fun runAppFocus() {
    }
    @JavascriptInterface
    fun native_bc_ask_geo() {
        mainHandler.post(){
            runAskGeo(this)
        }
    }

    private fun runAskGeo(vasWebViewJSBridge: VasWebViewJSBridge) {
        vasWebViewJSBridge.callback?.onRequestLocation()
    }

    @JavascriptInterface
    fun native_bc_start_onboarding() {
        mainHandler.post(){
            runStartOnboarding(this)
        }
    }

    private fun runStartOnboarding(vasWebViewJSBridge: VasWebViewJSBridge) {
        vasWebViewJSBridge.callback?.onOnboarding()
    }

    @JavascriptInterface
    fun native_bc_ask_loyalty() {
        mainHandler.post(){
            runAskLoyalty(this)
        }
    }

    /**
     * When getLoyaltyData returns null, the listener receives the four-character text "null"
     * rather than a Kotlin null, so its String parameter stays non-null.
     */
    private fun runAskLoyalty(vasWebViewJSBridge: VasWebViewJSBridge) {
        vasWebViewJSBridge.callback?.let {
            loyaltyDataListener.invoke(
                it.getLoyaltyData() ?: "null"
            )
        }
    }

}
