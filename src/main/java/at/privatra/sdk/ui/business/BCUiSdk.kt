/*
 * Exposes a static facade over one SDK implementation. initialize builds that implementation
 * through BCUiSdkImpl.createInstance and stores it in a field held by the companion. Every other
 * public function passes its argument unchanged to the matching internal abstract method on that
 * instance. The abstract members are internal, so callers outside the module reach them only
 * through these companion functions. Order matters: initialize must run first, because each
 * forwarding function reads the lateinit field and would otherwise throw.
 */
package at.privatra.sdk.ui.business

import android.app.Application
import at.privatra.sdk.token.BCCustomLegalProvider
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.features.provider.BCUiBluetoothProvider
import at.privatra.sdk.ui.features.provider.BCUiCameraProvider
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiContextProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomImageProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomLayoutProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomOnboardingProvider
import at.privatra.sdk.ui.features.provider.BCUiCustomTextProvider
import at.privatra.sdk.ui.features.provider.BCUiExtendedCustomTextProvider
import at.privatra.sdk.ui.features.provider.BCUiLoadingViewProvider
import at.privatra.sdk.ui.features.provider.BCUiLocationProvider
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider

/**
 * Abstract contract behind the facade; the companion only delegates, so any validation, storage or
 * effect of these values is decided by the subclass.
 */
abstract class BCUiSdk {

    // SDK API
    internal abstract fun setSdkHost(sdkHost: String)
    internal abstract fun setBluetoothProvider(bluetoothProvider: BCUiBluetoothProvider)
    internal abstract fun setLocationProvider(locationProvider: BCUiLocationProvider)
    internal abstract fun setContextProvider(contextProvider: BCUiContextProvider)
    internal abstract fun setUseBiometrics(useBiometrics: Boolean)
    internal abstract fun setCardProvider(cardProvider: BCUiCardProvider)
    internal abstract fun setSettingsProvider(settingsProvider: BCUiSettingsProvider)
    internal abstract suspend fun hasOnboardedCards(): Boolean

    // Customization providers
    internal abstract fun setCustomLayoutProvider(customLayoutProvider: BCUiCustomLayoutProvider)
    internal abstract fun setCustomImageProvider(customImageProvider: BCUiCustomImageProvider)
    internal abstract fun setCustomTextProvider(customTextProvider: BCUiCustomTextProvider)
    internal abstract fun setExtendedCustomTextProvider(extendedCustomTextProvider: BCUiExtendedCustomTextProvider)
    internal abstract fun setLoadingViewProvider(loadingViewProvider: BCUiLoadingViewProvider)
    internal abstract fun setCameraProvider(cameraProvider: BCUiCameraProvider)
    internal abstract fun setCustomOnboardingProvider(customOnboardingProvider: BCUiCustomOnboardingProvider)

    // Option setters
    internal abstract fun setPinHandlingMode(pinHandlingMode: BCUiPinHandlingMode)
    internal abstract fun setPlaySound(playSound: Boolean)
    internal abstract fun setVibrate(vibrate: Boolean)

    // URL scheme
    internal abstract fun setUrlScheme(urlScheme: String?)

    /**
     * Static entry points; each one reads the shared instance at call time, so calls made after a
     * re-initialize reach the newer instance.
     */
    companion object {
        // Holds the single active implementation; being lateinit, reading it before initialize
        // throws UninitializedPropertyAccessException instead of yielding null.
        private lateinit var instance: BCUiSdk

        /**
         * Initialize the Privatra sdk with the given [BCUiConfig].
         *
         * @param context context of the application
         * @param config contains configurations for the sdk
         * @param legalProvider optional [BCCustomLegalProvider]
         */
        fun initialize(context: Application, config: BCUiConfig,
                       legalProvider: BCCustomLegalProvider? = null) {
            // A repeat call builds a fresh instance and overwrites the field, so later forwarding
            // calls reach only the newest one; the config and the optional legal provider, null by
            // default, go straight to createInstance.
            instance = BCUiSdkImpl.createInstance(context, config, legalProvider)
        }

        fun setSdkHost(sdkHost: String) {
            // Like every function below, this is a one-line delegate with no null or state check
            // of its own, so it throws if initialize has not yet run.
            instance.setSdkHost(sdkHost)
        }

        fun setBluetoothProvider(bluetoothProvider: BCUiBluetoothProvider) {
            instance.setBluetoothProvider(bluetoothProvider)
        }

        fun setLocationProvider(locationProvider: BCUiLocationProvider) {
            instance.setLocationProvider(locationProvider)
        }

        fun setContextProvider(contextProvider: BCUiContextProvider) {
            instance.setContextProvider(contextProvider)
        }

        fun setUseBiometrics(useBiometrics: Boolean) {
            instance.setUseBiometrics(useBiometrics)
        }

        fun setCardProvider(cardProvider: BCUiCardProvider) {
            instance.setCardProvider(cardProvider)
        }

        fun setSettingsProvider(settingsProvider: BCUiSettingsProvider) {
            instance.setSettingsProvider(settingsProvider)
        }

        // Being suspend, this must be called from a coroutine or another suspend function; the
        // Boolean comes entirely from the implementation's own lookup.
        suspend fun hasOnboardedCards(): Boolean {
            return instance.hasOnboardedCards()
        }

        fun setPinHandlingMode(pinHandlingMode: BCUiPinHandlingMode) {
            instance.setPinHandlingMode(pinHandlingMode)
        }

        fun setVibrate(vibrate: Boolean) {
            instance.setVibrate(vibrate)
        }

        fun setPlaySound(playSound: Boolean) {
            instance.setPlaySound(playSound)
        }

        fun setCustomLayoutProvider(customLayoutProvider: BCUiCustomLayoutProvider) {
            instance.setCustomLayoutProvider(customLayoutProvider)
        }

        fun setCustomImageProvider(customImageProvider: BCUiCustomImageProvider) {
            instance.setCustomImageProvider(customImageProvider)
        }

        fun setCustomTextProvider(customTextProvider: BCUiCustomTextProvider) {
            instance.setCustomTextProvider(customTextProvider)
        }

        fun setExtendedCustomTextProvider(extendedCustomTextProvider: BCUiExtendedCustomTextProvider) {
            instance.setExtendedCustomTextProvider(extendedCustomTextProvider)
        }

        fun setLoadingViewProvider(loadingViewProvider: BCUiLoadingViewProvider) {
            instance.setLoadingViewProvider(loadingViewProvider)
        }

        fun setCameraProvider(cameraProvider: BCUiCameraProvider) {
            instance.setCameraProvider(cameraProvider)
        }

        fun setCustomOnboardingProvider(customOnboardingProvider: BCUiCustomOnboardingProvider) {
            instance.setCustomOnboardingProvider(customOnboardingProvider)
        }

        // Null is accepted here and passed through as is; what a null scheme means is left to the
        // implementation.
        fun setUrlScheme(urlScheme: String?) {
            instance.setUrlScheme(urlScheme)
        }
    }
}
