package at.privatra.sdk.ui.business.settings

import android.location.Location

/**
 * Configuration of the UI SDK, built by the host app and handed to BCUiSdk.initialize.
 * sdkHost is sent to the backend as the host app's id (X-Sdk-Host); it must be set before a PIN
 * can be set up.
 */
class BCUiConfig(
    var sdkHost: String? = null,
    var hostAppUserId: String? = null,
    var sendNotificationOnPaymentSuccess: Boolean = false,
    var enableTransparentBackground: Boolean = false,
    var appAllowsScreenshots: Boolean = false,
    var enableBlueBuy: Boolean = false,
    var enableWelcomePage: Boolean = false,
    var enableLegalPage: Boolean = false,
    var defaultLocation: Location? = null,
    var forceDefaultLocation: Boolean = false,
)
