package at.privatra.sdk.ui.injection

import android.app.Application

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService

/**
 * Each call returns a new BCUiPaymentViewModel wired with seven dependencies.
 */
class PaymentViewModelFactory : (ge.a_2, de.a_2) -> ViewModel {

    override fun invoke(scope: ge.a_2, parameters: de.a_2): ViewModel {
        // Named arguments make the constructor's parameter order irrelevant, but the lookups still
        // run in the order written, and any failed cast aborts construction with nothing returned.
        return BCUiPaymentViewModel(
            app = scope.f(Application::class, null, null) as Application,
            cardRepository = scope.f(CardRepository::class, null, null) as CardRepository,
            notificationRepository = scope.f(NotificationRepository::class, null, null) as NotificationRepository,
            providerRepository = scope.f(ProviderRepository::class, null, null) as ProviderRepository,
            settingsRepository = scope.f(SettingsRepository::class, null, null) as SettingsRepository,
            pinRepository = scope.f(PinRepository::class, null, null) as PinRepository,
            service = scope.f(OnboardingService::class, null, null) as OnboardingService,
        )
    }
}
