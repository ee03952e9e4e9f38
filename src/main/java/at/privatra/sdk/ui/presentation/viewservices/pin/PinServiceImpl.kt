/*
 * Chooses the first screen of the PIN flow and raises it as a navigation request, passing
 * canGoBack and canSkipPin through to the PIN screen. The three navigation methods form a chain in
 * which each raises its own page or falls through to the next: welcome page, then legal page, then
 * PIN page. When PIN verification is off, no page is raised and a PIN event is posted to the
 * notification repository instead. Callers therefore get either a navigation or a notification,
 * never both.
 */
package at.privatra.sdk.ui.presentation.viewservices.pin

import android.content.Context
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.pin.BCUIPinViewEventOnNeedsAuthentication
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.LegalPageNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.PinNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.WelcomePageNavigationRequest

/**
 * ----- implementation ------
 **/


internal class PinServiceImpl(
    private val context: Context,
    private val notificationRepository: NotificationRepository,
    private val userRepository: UserRepository,
    private val settingsRepository: SettingsRepository,
    private val pinRepository: PinRepository
) : PinService {

    override fun toFirstView(
        navigationRequest: ViewRequestImpl<NavigationRequest>,
        canGoBack: Boolean,
        canSkipPin: Boolean
    ) {
        // The welcome page is shown only while the PIN repository reports SDK_NEW. If it is
        // disabled, or the SDK is past that state, the choice moves on to legal and PIN.
        if (settingsRepository.config.enableWelcomePage && pinRepository.sdkState == BCSdkState.SDK_NEW) {
            navigationRequest.raise(WelcomePageNavigationRequest)
        } else {
            toLegalOrPinView(navigationRequest, canGoBack, canSkipPin)
        }
    }

    override fun toLegalOrPinView(
        navigationRequest: ViewRequestImpl<NavigationRequest>,
        canGoBack: Boolean,
        canSkipPin: Boolean
    ) {
        // The legal page appears for a new SDK or when the token manager holds legal data, and
        // either case also needs enableLegalPage.
        if (settingsRepository.config.enableLegalPage &&
            (pinRepository.sdkState == BCSdkState.SDK_NEW || BCTokenManager.Instance.get().legal != null)
        ) {
            navigationRequest.raise(LegalPageNavigationRequest)
        } else {
            toPinView(navigationRequest, canGoBack, canSkipPin)
        }
    }

    override fun toPinView(
        navigationRequest: ViewRequestImpl<NavigationRequest>,
        canGoBack: Boolean,
        canSkipPin: Boolean
    ) {
        // With verification disabled the user sees no PIN screen, and the outcome is reported as
        // an event instead.
        if (userRepository.pinVerificationEnabled) {
            navigationRequest.raise(PinNavigationRequest(canGoBack, canSkipPin))
        } else {
            postPinEvent()
        }
    }

    /**
     * ----- internal -----
     **/

    /**
     * Post the according PIN event to the NotificationRepository.
     */
    private fun postPinEvent() {
        // A locked token manager, or one still in SDK_NEW, takes precedence over the handling
        // mode, so authentication is requested first.
        if (!BCTokenManager.Instance.get().isUnlocked || BCTokenManager.Instance.get().state == BCSdkState.SDK_NEW) {
            notificationRepository.post(BCUIPinViewEventOnNeedsAuthentication)
        } else {
            // Modes other than the two app-driven ones post nothing, so no event follows.
            when (userRepository.pinHandlingMode) {
                BCUiPinHandlingMode.PINCREATEDBYAPP -> {
                    notificationRepository.post(BCUiPinViewEventOnPinCreated)
                }
                BCUiPinHandlingMode.PINVERIFIEDBYAPP -> {
                    notificationRepository.post(BCUiPinViewEventOnPinVerified)
                }
                else -> {
                }
            }
        }
    }

}
