/*
 * Holds the host app's optional providers, one slot per kind, which the UI reads when it needs
 * context, Bluetooth, location, camera, card, settings, layout, image, text, loading-view or
 * onboarding behaviour.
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
 * The providers set through BCUiSdk.
 */
interface ProviderRepository {
    /**
     * Every slot is a nullable var, so readers must handle a missing provider and may see a
     * different one on each read.
     */
    var contextProvider: BCUiContextProvider?
    var bluetoothProvider: BCUiBluetoothProvider?
    var locationProvider: BCUiLocationProvider?
    var cardProvider: BCUiCardProvider?
    var settingsProvider: BCUiSettingsProvider?
    var customLayoutProvider: BCUiCustomLayoutProvider?
    var customImageProvider: BCUiCustomImageProvider?
    var customTextProvider: BCUiCustomTextProvider?
    var extendedCustomTextProvider: BCUiExtendedCustomTextProvider?
    var loadingViewProvider: BCUiLoadingViewProvider?
    var cameraProvider: BCUiCameraProvider?
    var customOnboardingProvider: BCUiCustomOnboardingProvider?
}
