/*
 * Koin definition lambda that builds a ReviewServiceImpl from the scope's provider repository,
 * ignoring resolution parameters.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.review.ReviewServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("FunctionNaming")
internal val ReviewServiceDefinition:
    Scope.(ParametersHolder) -> ReviewServiceImpl = { _ ->
    ReviewServiceImpl(
        providerRepository = get(),
    )
}
