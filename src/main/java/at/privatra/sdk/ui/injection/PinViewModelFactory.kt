package at.privatra.sdk.ui.injection

import android.app.Application

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.pin.BCUiPinViewModel

class PinViewModelFactory : (ge.a_2, de.a_2) -> ViewModel {

    override fun invoke(scope: ge.a_2, parameters: de.a_2): ViewModel {
        // Six dependencies, the widest set after the payment factory; they are fetched in the
        // written order, and the first failed cast stops the rest from being requested.
        return BCUiPinViewModel(
            app = scope.f(Application::class, null, null) as Application,
            pinRepository = scope.f(PinRepository::class, null, null) as PinRepository,
            notificationRepository = scope.f(NotificationRepository::class, null, null) as NotificationRepository,
            cardRepository = scope.f(CardRepository::class, null, null) as CardRepository,
            userRepository = scope.f(UserRepository::class, null, null) as UserRepository,
            settingsRepository = scope.f(SettingsRepository::class, null, null) as SettingsRepository,
        )
    }
}
