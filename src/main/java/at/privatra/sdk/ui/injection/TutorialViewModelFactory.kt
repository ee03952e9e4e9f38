/*
 * Builds a tutorial view model from the notification and card repositories, each resolved by type,
 * with no qualifier, from the scope handed to invoke.
 */
package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialViewModel

class TutorialViewModelFactory : (Scope, ParametersHolder) -> ViewModel {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // The notification repository is requested first; if that lookup throws, the card
        // repository is never fetched.
        return BCUiTutorialViewModel(
            notificationRepository = scope.get(NotificationRepository::class, null, null),
            cardRepository = scope.get(CardRepository::class, null, null),
        )
    }
}
