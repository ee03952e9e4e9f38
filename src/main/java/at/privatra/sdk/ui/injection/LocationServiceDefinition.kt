/*
 * Koin definition lambda that builds a LocationServiceImpl from the scope's context, ignoring
 * resolution parameters.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.location.LocationServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("FunctionNaming")
internal val LocationServiceDefinition: Scope.(ParametersHolder) -> LocationServiceImpl = { _ ->
    LocationServiceImpl(
        context = get(),
    )
}
