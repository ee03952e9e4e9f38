/*
 * Koin factory that builds a NavigationServiceImpl for a Fragment passed as the first parameter,
 * pairing it with the scope's provider repository.
 */
package at.privatra.sdk.ui.injection

import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNCHECKED_CAST")
internal object NavigationServiceFactory : (Scope, ParametersHolder) -> NavigationService {
    /**
     * The host must be a Fragment, and providerRepository comes from scope.get(), so
     * ProviderRepository must be registered, as RepositoryModule does, before resolution.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): NavigationService =
        when (val navigationHost = params.component1<Any>()) {
            is Fragment -> NavigationServiceImpl(
                host = navigationHost,
                providerRepository = scope.get()
            )
            else -> throw IllegalArgumentException(
                "NavigationService not providable for class ${navigationHost::class.java}"
            )
        }
}
