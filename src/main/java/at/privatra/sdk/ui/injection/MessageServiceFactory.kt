/*
 * Koin factory that wraps the first resolution parameter in a MessageServiceImpl, accepting only
 * Fragment hosts.
 */
package at.privatra.sdk.ui.injection

import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.message.MessageServiceImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MessageServiceFactory : (Scope, ParametersHolder) -> MessageService {
    /**
     * Callers must pass the fragment as the first parameter, for example parametersOf(this); an
     * activity or any other object is rejected with IllegalArgumentException naming its class.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): MessageService =
        when (val fragment = params.component1<Any>()) {
            is Fragment -> MessageServiceImpl(fragment)
            else -> throw IllegalArgumentException(
                "MessageService not providable for class ${fragment::class.java}"
            )
        }
}
