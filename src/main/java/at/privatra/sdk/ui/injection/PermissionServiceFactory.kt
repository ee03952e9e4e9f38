/*
 * Koin factory that builds a PermissionServiceImpl around the Fragment passed as the first
 * resolution parameter.
 */
package at.privatra.sdk.ui.injection

import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PermissionServiceFactory : (Scope, ParametersHolder) -> PermissionService {
    /**
     * Only a Fragment host is accepted; an activity or any other type fails with
     * IllegalArgumentException naming its class, so this must be resolved from within a fragment.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): PermissionService =
        when (val fragment = params.component1<Any>()) {
            is Fragment -> PermissionServiceImpl(fragment)
            else -> throw IllegalArgumentException(
                "PermissionService not providable for class ${fragment::class.java}"
            )
        }
}
