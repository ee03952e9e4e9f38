/*
 * Holds five wallet display settings and converts them to and from a flat JSON object whose keys
 * toJson and fromJson share, so a written config reads back unchanged.
 */
package at.privatra.sdk.token

import org.json.JSONObject

/**
 * How the ui shows the wallet, as the server configures it.
 */
class BCUiSdkConfig(
    val appType: AppType,
    val isVasView: Boolean,
    val isCardHeader: Boolean,
    val isCardHeaderLogo: Boolean,
    val isCardHeaderCameraButton: Boolean
) {
    enum class AppType {
        USER_SCAN,
        MERCHANT_SCAN
    }

    fun toJson(): String = JSONObject()
        .put("app_type", appType.name)
        .put("vas_view", isVasView)
        .put("card_header", isCardHeader)
        .put("card_header_logo", isCardHeaderLogo)
        .put("card_header_camera_button", isCardHeaderCameraButton)
        .toString()

    companion object {
        /**
         * @throws org.json.JSONException or NullPointerException for null or invalid input
         */
        fun fromJson(json: String?): BCUiSdkConfig {
            val o = JSONObject(json!!)
            // Missing keys fall back to USER_SCAN and false. Upper-casing lets "merchant_scan"
            // still match, and an app_type outside the enum makes valueOf throw
            // IllegalArgumentException.
            return BCUiSdkConfig(
                AppType.valueOf(o.optString("app_type", AppType.USER_SCAN.name).uppercase()),
                o.optBoolean("vas_view", false),
                o.optBoolean("card_header", false),
                o.optBoolean("card_header_logo", false),
                o.optBoolean("card_header_camera_button", false)
            )
        }
    }
}
