/*
 * Lists the requests the VAS page's JavaScript can make through the bridge. Most of them only
 * trigger an action, while getCanPay and getLoyaltyData return a value to the caller.
 * BCUiVasWebViewViewModel implements it.
 */
package at.privatra.sdk.ui.features.vas

/**
 * What the VAS page's JavaScript asks the app to do (see VasWebViewJSBridge).
 */
interface VasWebViewCallback {
    fun onPayment(paymentParams: String)
    fun getCanPay(): Boolean
    fun onVibrate()
    fun loadExternalBrowser(url: String)
    fun onLoad(url: String)
    fun onOverlayWebView(url: String, title: String?, heightInPercent: Int, options: String?, miniAppId: String?)
    fun setMiniAppId(id: String)
    fun onClose()
    fun share(content: String)
    fun requestReview()
    fun onScanner()
    fun onSound(soundType: String)
    fun hideNavigationOfCurrentBottomSheet()
    fun showNavigationOfCurrentBottomSheet()
    fun onRequestLocation()
    fun onOnboarding()
    fun getLoyaltyData(): String?
}
