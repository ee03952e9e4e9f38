/*
 * Reacts to the web view's onboarding event. It fetches the onboarding URL and posts a navigation
 * event that opens the URL in a bottom-sheet web view of the payment screen.
 */
package at.privatra.sdk.ui.presentation.viewservices.onboarding

import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnOnboarding
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetWebViewNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEventForPaymentView
import at.privatra.sdk.ui.utils.rx.subscribeIO
import kotlinx.coroutines.runBlocking

/**
 * On [BCUiVasWebViewEventOnOnboarding], opens the onboarding page in a web-view sheet of the payment screen.
 */
class OnboardingServiceImpl(
    private val notificationRepository: NotificationRepository,
    private val cardRepository: CardRepository
) : OnboardingService {

    /**
     * Events are handled on an IO thread through subscribeIO, so the blocking URL fetch in
     * openOnboarding stays off the main thread.
     */
    init {
        notificationRepository.vasWebViewEvent
            .filter { it == BCUiVasWebViewEventOnOnboarding }
            .subscribeIO { openOnboarding() }
    }

    private fun openOnboarding() {
        // A null URL ends here, with nothing posted.
        val url = runBlocking { cardRepository.getOnboardingUrl() } ?: return
        notificationRepository.post(NavigationEventForPaymentView(BottomSheetWebViewNavigationRequest(title = null, url = url)))
    }
}
