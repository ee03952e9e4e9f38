/*
 * Parses the app's launch URL into promo, lookup, retailer and mCommerce fields. It clears them on
 * request or on the next move to the background, and passes environment and tutorial queries to
 * the token manager. setUrlScheme replaces every parsed field at once, while clearUrlScheme
 * empties only some of them.
 */
package at.privatra.sdk.ui.business.settings

import android.net.Uri
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.business.models.MCommerceData
import at.privatra.sdk.ui.business.models.MiniAppData
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.utils.coroutines.awaitCallback
import io.reactivex.rxjava3.disposables.Disposable
import org.koin.core.component.inject

/**
 * The URL scheme's query parameters: promoCode, lookupData, retailer; an mCommerce request has
 * requestType (barcode, payment or vas) with token, code, price, currency, merchant and the
 * x-success, x-error and x-cancel URLs its result goes back to.
 * The token manager and lifecycle observer are resolved on first use, so the repository can be
 * built before the token SDK is initialised.
 */
internal class SettingsRepositoryImpl : SettingsRepository, KoinComponent {
    private val tokenManager: BCTokenManager by inject()
    private val lifecycleObserver: LifecycleObserver by inject()

    /**
     * Starts with all BCUiConfig defaults until the host assigns its own config.
     */
    override var config = BCUiConfig()
    override var miniAppData: MiniAppData? = null
    override var mCommerceData: MCommerceData? = null
    override var retailer: String? = null
    private var miniAppId: String? = null
    private var promoCode: String? = null
    private var lookupData: String? = null
    private var clearOnBackground: Disposable? = null

    override fun getMiniAppId(): String? = miniAppId

    override fun setMiniAppId(id: String?) {
        miniAppId = id
    }

    override fun getPromoCode(): String? = promoCode

    override fun getLookupData(): String? = lookupData

    override fun setUrlScheme(urlScheme: String?) {
        val uri = urlScheme?.let { Uri.parse(it) }
        // For a non-hierarchical URI such as mailto:x, every parameter is null instead of the
        // exception that getQueryParameter would throw; a null scheme gives the same result.
        val parameter = { name: String -> if (uri?.isHierarchical == true) uri.getQueryParameter(name) else null }
        promoCode = parameter("promoCode")
        lookupData = parameter("lookupData")
        retailer = parameter("retailer")
        // Matched case-insensitively, e.g. PAYMENT gives PAYMENT_REQUEST. An unknown or missing
        // type means no mCommerce data, while promoCode, lookupData and retailer are still set.
        val requestType = when (parameter("requestType")?.lowercase()) {
            "barcode" -> MCommerceData.RequestType.BARCODE_REQUEST
            "payment" -> MCommerceData.RequestType.PAYMENT_REQUEST
            "vas" -> MCommerceData.RequestType.VAS_REQUEST
            else -> null
        }
        mCommerceData = requestType?.let {
            // The currency query parameter becomes currencyCode.
            MCommerceData(
                it, parameter("token"), parameter("code"), parameter("price"), parameter("currency"),
                parameter("merchant"), parameter("x-success"), parameter("x-error"), parameter("x-cancel"),
            )
        }
    }

    override fun clearUrlScheme() {
        // retailer, miniAppId and miniAppData are kept.
        promoCode = null
        lookupData = null
        mCommerceData = null
    }

    /**
     * The observer replays the current state first, so it is skipped: only a later move to the
     * background clears.
     */
    override fun setClearUrlSchemeOnBackground(enabled: Boolean) {
        // Disposing first keeps at most one pending clear.
        clearOnBackground?.dispose()
        clearOnBackground = if (enabled) {
            // take(1) makes this one-shot: after one move to the background clears the data, later
            // moves do nothing until this is enabled again.
            lifecycleObserver.isForeground().skip(1).filter { !it }.take(1).subscribe { clearUrlScheme() }
        } else {
            null
        }
    }

    override fun isTestEnvironment(): Boolean = tokenManager.environment != BCTokenManager.Environment.PRODUCTION

    /**
     * awaitCallback wraps the token manager's callback, so the result is returned from this
     * suspend function.
     */
    override suspend fun requestTutorial(): BCTutorial? = awaitCallback { tokenManager.requestTutorial(it) }
}
