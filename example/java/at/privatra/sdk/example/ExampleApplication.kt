/*
 * Sets up the token SDK and the bluetooth SDK for the staging environment, with backend addresses
 * read from two system properties, then initializes the UI SDK and turns off biometrics, vibration
 * and sound. The token SDK's reset callback only logs which kind of reset happened, or the
 * failure.
 */
package at.privatra.sdk.example

import android.app.Application
import android.util.Log
import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCDomain
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.settings.BCUiConfig

/**
 * The host app's part, as an integrating app writes it: set up the token SDK and the bluetooth
 * SDK, then the UI SDK on top of both. The backends' addresses are settings of this machine
 * (system properties `example.tokenDomain` and `example.vendingUrl`), set by the launcher.
 */
open class ExampleApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Both system properties are read during this call, so whoever starts the app must set
        // them before onCreate runs, as ExampleLauncher.ThisMachine does.
        BCTokenManager.Instance.init(this, BCTokenManager.Environment.STAGING, object : BCTokenManager.BCTokenResetCallback {
            override fun onReset() { Log.i(TAG, "token SDK reset") }
            override fun onResetInvalidKeystore() { Log.i(TAG, "token SDK reset: keystore lost") }
            override fun onError(exception: BCTokenException) { Log.e(TAG, "token SDK reset failed", exception) }
        }, BCDomain.BCE, System.getProperty("example.tokenDomain"))
        BCBluetoothManager.Instance.init(this, BCBluetoothManager.Environment.STAGING, System.getProperty("example.vendingUrl"))

        // BCUiSdk is initialized only after both lower SDKs, and its three switches are set after
        // that.
        BCUiSdk.initialize(this, BCUiConfig(sdkHost = "example", enableBlueBuy = true, enableWelcomePage = true))
        BCUiSdk.setUseBiometrics(false)
        BCUiSdk.setVibrate(false)
        BCUiSdk.setPlaySound(false)
    }

    /**
     * TAG is the log tag of the reset callback's messages.
     */
    private companion object {
        const val TAG = "Example"
    }
}
