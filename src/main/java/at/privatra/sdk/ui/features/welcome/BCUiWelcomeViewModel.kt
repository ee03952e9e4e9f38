/*
 * Exposes navigation requests as a read-only ViewRequest and keeps the writable ViewRequestImpl
 * private. onContinue lets the PIN service choose the next screen and post it there.
 */
package at.privatra.sdk.ui.features.welcome

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService

/**
 * The first screen of a new SDK; continuing goes on to the legal page or the PIN set-up.
 */
internal class BCUiWelcomeViewModel(
    private val repository: SettingsRepository,
    private val pinService: PinService,
) : ViewModel() {
    /**
     * The PIN service writes to this. The fragment's navigation service reads it through
     * navigationRequest.
     */
    private val navigationRequestImpl = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = navigationRequestImpl

    fun onContinue() = pinService.toLegalOrPinView(navigationRequestImpl, false, false)
}
