/*
 * Koin definition lambda that builds a DeviceServiceImpl from the scope's context and user
 * repository, ignoring any resolution parameters.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.device.DeviceServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("FunctionNaming")
internal val DeviceServiceDefinition:
    Scope.(ParametersHolder) -> DeviceServiceImpl = { _ ->
    DeviceServiceImpl(
        context = get(),
        userRepository = get(),
    )
}
