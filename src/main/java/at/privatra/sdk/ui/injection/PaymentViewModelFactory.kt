/*
 * Builds a payment view model by resolving the Application and six other dependencies from the
 * Koin scope it is handed. Because the class is itself a (Scope, ParametersHolder) -> ViewModel
 * function, it can be registered wherever such a factory is expected, and each call returns a new
 * instance.
 */
package at.privatra.sdk.ui.injection

import android.app.Application

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService

class PaymentViewModelFactory : (Scope, ParametersHolder) -> ViewModel {

    /**
     * The parameters holder is never read, and every lookup uses the type alone with no qualifier,
     * so only an unnamed binding for each type can be resolved here.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // Named arguments make the constructor's parameter order irrelevant, but the lookups still
        // run in the order written, and any failed lookup aborts construction with nothing returned.
        return BCUiPaymentViewModel(
            context = scope.get(Application::class, null, null),
            cardRepository = scope.get(CardRepository::class, null, null),
            notificationRepository = scope.get(NotificationRepository::class, null, null),
            providerRepository = scope.get(ProviderRepository::class, null, null),
            settingsRepository = scope.get(SettingsRepository::class, null, null),
            pinRepository = scope.get(PinRepository::class, null, null),
            onboardingService = scope.get(OnboardingService::class, null, null),
        )
    }
}
