package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialViewModel

class TutorialViewModelFactory : (ge.a_2, de.a_2) -> ViewModel {

    override fun invoke(scope: ge.a_2, parameters: de.a_2): ViewModel {
        // Notification and card repositories only; named arguments mean the written order need not
        // match the constructor's parameter order.
        return BCUiTutorialViewModel(
            notificationRepository = scope.f(NotificationRepository::class, null, null) as NotificationRepository,
            cardRepository = scope.f(CardRepository::class, null, null) as CardRepository,
        )
    }
}
