/*
 * Stores the providers in plain fields. Every slot starts empty except the loading view provider,
 * which the constructor supplies.
 */
package at.privatra.sdk.ui.business.provider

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
 * Starts with the SDK's own loading view provider; a host's provider replaces it.
 */
internal class ProviderRepositoryImpl(loadingViewProvider: BCUiLoadingViewProvider) : ProviderRepository {
    /**
     * Setting a slot only stores the value. Nothing is notified, so readers see the change on
     * their next read.
     */
    override var contextProvider: BCUiContextProvider? = null
    override var bluetoothProvider: BCUiBluetoothProvider? = null
    override var locationProvider: BCUiLocationProvider? = null
    override var cardProvider: BCUiCardProvider? = null
    override var settingsProvider: BCUiSettingsProvider? = null
    override var customLayoutProvider: BCUiCustomLayoutProvider? = null
    override var customImageProvider: BCUiCustomImageProvider? = null
    override var customTextProvider: BCUiCustomTextProvider? = null
    /**
     * This slot is separate from customTextProvider; setting one leaves the other as it was.
     */
    override var extendedCustomTextProvider: BCUiExtendedCustomTextProvider? = null
    /**
     * Setting this to null also removes the SDK's own provider. It is not restored, so readers
     * then get null.
     */
    override var loadingViewProvider: BCUiLoadingViewProvider? = loadingViewProvider
    override var cameraProvider: BCUiCameraProvider? = null
    override var customOnboardingProvider: BCUiCustomOnboardingProvider? = null
}
