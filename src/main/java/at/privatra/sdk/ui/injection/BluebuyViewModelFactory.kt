package at.privatra.sdk.ui.injection

import android.app.Application

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepository
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewModel

class BluebuyViewModelFactory : (ge.a_2, de.a_2) -> ViewModel {

    override fun invoke(scope: ge.a_2, parameters: de.a_2): ViewModel {
        // Each cast throws on a null or mismatched result, so a bad dependency fails here rather
        // than later inside the view model; the five are fetched in the order written.
        return BCUiBluebuyViewModel(
            app = scope.f(Application::class, null, null) as Application,
            cardRepository = scope.f(CardRepository::class, null, null) as CardRepository,
            notificationRepository = scope.f(NotificationRepository::class, null, null) as NotificationRepository,
            bluebuyRepository = scope.f(BlueBuyRepository::class, null, null) as BlueBuyRepository,
            providerRepository = scope.f(ProviderRepository::class, null, null) as ProviderRepository,
        )
    }
}
