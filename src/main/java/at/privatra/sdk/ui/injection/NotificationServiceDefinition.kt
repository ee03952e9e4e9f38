/*
 * Koin definition lambda that creates a new NotificationServiceImpl with no dependencies, ignoring
 * resolution parameters.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("FunctionNaming")
internal val NotificationServiceDefinition:
    Scope.(ParametersHolder) -> NotificationServiceImpl = { _ ->
    NotificationServiceImpl()
}
