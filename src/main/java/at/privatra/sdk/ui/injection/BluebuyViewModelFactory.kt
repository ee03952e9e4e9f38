package at.privatra.sdk.ui.injection

import android.app.Application

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepository
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewModel

class BluebuyViewModelFactory : (Scope, ParametersHolder) -> ViewModel {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // Each lookup throws on a null or mismatched result, so a bad dependency fails here rather
        // than later inside the view model; the five are fetched in the order written.
        return BCUiBluebuyViewModel(
            app = scope.get(Application::class, null, null),
            cardRepository = scope.get(CardRepository::class, null, null),
            notificationRepository = scope.get(NotificationRepository::class, null, null),
            bluebuyRepository = scope.get(BlueBuyRepository::class, null, null),
            providerRepository = scope.get(ProviderRepository::class, null, null),
        )
    }
}
