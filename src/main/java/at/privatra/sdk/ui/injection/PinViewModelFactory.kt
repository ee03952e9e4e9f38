package at.privatra.sdk.ui.injection

import android.app.Application

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.pin.BCUiPinViewModel

class PinViewModelFactory : (Scope, ParametersHolder) -> ViewModel {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // Six dependencies, the widest set after the payment factory; they are fetched in the
        // written order, and the first failed lookup stops the rest from being requested.
        return BCUiPinViewModel(
            app = scope.get(Application::class, null, null),
            pinRepository = scope.get(PinRepository::class, null, null),
            notificationRepository = scope.get(NotificationRepository::class, null, null),
            cardRepository = scope.get(CardRepository::class, null, null),
            userRepository = scope.get(UserRepository::class, null, null),
            settingsRepository = scope.get(SettingsRepository::class, null, null),
        )
    }
}
