/*
 * Koin factory that builds a LocaleProvider for the host passed as the first parameter, which must
 * be an activity or a fragment.
 */
package at.privatra.sdk.ui.injection

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.presentation.viewservices.locale.LocaleProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNCHECKED_CAST")
internal object LocaleProviderFactory : (Scope, ParametersHolder) -> LocaleProvider {
    /**
     * A Fragment host is mapped to its activity through requireActivity, which throws if the
     * fragment is detached; any other host type throws IllegalArgumentException.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): LocaleProvider =
        when (val host = params.component1<Any>()) {
            is FragmentActivity -> LocaleProvider(
                hostActivity = host,
            )
            is Fragment -> LocaleProvider(
                hostActivity = host.requireActivity()
            )
            else -> throw IllegalArgumentException(
                "LocaleProvider not providable for class ${host::class.java}",
            )
        }
}
