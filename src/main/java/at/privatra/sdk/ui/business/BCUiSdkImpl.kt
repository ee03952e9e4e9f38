/*
 * Implements the public UI SDK entry point as a thin facade: each setter writes one property on
 * one of three repositories. The repositories and the token manager come from Koin lazily, so Koin
 * must be initialised before anything touches them. The constructor is private; createInstance
 * builds the object, installs the config and, if given, the legal provider. Among the instance
 * methods, hasOnboardedCards alone queries the token manager.
 */
package at.privatra.sdk.ui.business

import android.app.Application
import at.privatra.sdk.token.BCCustomLegalProvider
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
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
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.utils.coroutines.awaitCallback
import org.koin.core.component.inject

/**
 * Hands every setter on to the repository its readers use. Dependencies are resolved on first
 * use from the SDK's Koin.
 */
internal class BCUiSdkImpl private constructor() : BCUiSdk(), KoinComponent {
    /**
     * Each delegate resolves on first property access and then keeps that instance for the
     * object's lifetime.
     */
    private val providerRepository: ProviderRepository by inject()
    private val settingsRepository: SettingsRepository by inject()
    private val userRepository: UserRepository by inject()
    private val tokenManager: BCTokenManager by inject()

    override fun setSdkHost(sdkHost: String) {
        // Changes the config object installed by createInstance, so the caller's BCUiConfig
        // instance sees the new host too, and later hasOnboardedCards calls use it.
        settingsRepository.config.sdkHost = sdkHost
    }

    override fun setBluetoothProvider(bluetoothProvider: BCUiBluetoothProvider) {
        // Each provider setter replaces the previous provider of that kind; setting the same kind
        // twice keeps only the last.
        providerRepository.bluetoothProvider = bluetoothProvider
    }

    override fun setLocationProvider(locationProvider: BCUiLocationProvider) {
        providerRepository.locationProvider = locationProvider
    }

    override fun setContextProvider(contextProvider: BCUiContextProvider) {
        providerRepository.contextProvider = contextProvider
    }

    override fun setUseBiometrics(useBiometrics: Boolean) {
        // Kept on the user repository rather than in the config, like the PIN mode, sound and
        // vibration flags below.
        userRepository.useBiometrics = useBiometrics
    }

    override fun setCardProvider(cardProvider: BCUiCardProvider) {
        providerRepository.cardProvider = cardProvider
    }

    override fun setSettingsProvider(settingsProvider: BCUiSettingsProvider) {
        providerRepository.settingsProvider = settingsProvider
    }

    override suspend fun hasOnboardedCards(): Boolean =
        awaitCallback { tokenManager.hasOnboardedCards(settingsRepository.config.sdkHost, it) }

    override fun setCustomLayoutProvider(customLayoutProvider: BCUiCustomLayoutProvider) {
        providerRepository.customLayoutProvider = customLayoutProvider
    }

    override fun setCustomImageProvider(customImageProvider: BCUiCustomImageProvider) {
        providerRepository.customImageProvider = customImageProvider
    }

    override fun setCustomTextProvider(customTextProvider: BCUiCustomTextProvider) {
        providerRepository.customTextProvider = customTextProvider
    }

    override fun setExtendedCustomTextProvider(extendedCustomTextProvider: BCUiExtendedCustomTextProvider) {
        providerRepository.extendedCustomTextProvider = extendedCustomTextProvider
    }

    override fun setLoadingViewProvider(loadingViewProvider: BCUiLoadingViewProvider) {
        providerRepository.loadingViewProvider = loadingViewProvider
    }

    override fun setCameraProvider(cameraProvider: BCUiCameraProvider) {
        providerRepository.cameraProvider = cameraProvider
    }

    override fun setCustomOnboardingProvider(customOnboardingProvider: BCUiCustomOnboardingProvider) {
        providerRepository.customOnboardingProvider = customOnboardingProvider
    }

    override fun setPinHandlingMode(pinHandlingMode: BCUiPinHandlingMode) {
        userRepository.pinHandlingMode = pinHandlingMode
    }

    override fun setPlaySound(playSound: Boolean) {
        userRepository.canPlaySound = playSound
    }

    override fun setVibrate(vibrate: Boolean) {
        userRepository.canVibrate = vibrate
    }

    /**
     * A null scheme is passed on unchanged; this is the one setting applied through a repository
     * method instead of a property.
     */
    override fun setUrlScheme(urlScheme: String?) {
        settingsRepository.setUrlScheme(urlScheme)
    }

    companion object {
        /**
         * Stores the application for the SDK's Koin (also where the startup Initializer did not
         * run), then the config. A legal provider is handed to the token manager, which the host
         * must have initialised before.
         */
        fun createInstance(context: Application, config: BCUiConfig, legalProvider: BCCustomLegalProvider?): BCUiSdk {
            // Runs first because reading settingsRepository two lines below resolves it through
            // Koin.
            KoinContext.init(context)
            val sdk = BCUiSdkImpl()
            // Replaces whatever config the repository held, including its sdkHost.
            sdk.settingsRepository.config = config
            // With a null legalProvider the token manager is not touched here, so it is resolved
            // only when first needed.
            legalProvider?.let { sdk.tokenManager.setCustomLegalProvider(it) }
            return sdk
        }
    }
}
