/*
 * Declares where the host's BCUiConfig, the mini-app data and the URL-scheme values are kept, plus
 * the environment check and the tutorial request.
 */
package at.privatra.sdk.ui.business.settings

import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.business.models.MCommerceData
import at.privatra.sdk.ui.business.models.MiniAppData

/**
 * The host's configuration and the data handed in through the URL scheme.
 */
interface SettingsRepository {
    /**
     * config is a var, so the host can replace the whole BCUiConfig at once.
     */
    var config: BCUiConfig
    var miniAppData: MiniAppData?
    val mCommerceData: MCommerceData?
    val retailer: String?

    fun getMiniAppId(): String?
    fun setMiniAppId(id: String?)
    fun getPromoCode(): String?
    fun getLookupData(): String?

    /**
     * Parses the URL the app was opened with; null clears its data.
     */
    fun setUrlScheme(urlScheme: String?)
    fun clearUrlScheme()

    /**
     * When enabled, the URL-scheme data is cleared the next time the app goes to the background.
     */
    fun setClearUrlSchemeOnBackground(enabled: Boolean)
    /**
     * True for any environment other than production.
     */
    fun isTestEnvironment(): Boolean
    suspend fun requestTutorial(): BCTutorial?
}
