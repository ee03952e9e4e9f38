/*
 * Koin factory that builds a StatusBarColorManager bound to the host activity taken from the first
 * parameter, plus the scope's settings repository.
 */
package at.privatra.sdk.ui.injection

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNCHECKED_CAST")
internal object StatusBarColorManagerFactory :
    (Scope, ParametersHolder) -> StatusBarColorManager {
    /**
     * Resolving from a Fragment passes host.requireActivity(), so both branches end with the same
     * activity; a detached fragment makes requireActivity throw, and other host types throw
     * IllegalArgumentException.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): StatusBarColorManager =
        when (val host = params.component1<Any>()) {
            is FragmentActivity -> StatusBarColorManager(
                hostActivity = host,
                settingsRepository = scope.get(),
            )
            is Fragment -> StatusBarColorManager(
                hostActivity = host.requireActivity(),
                settingsRepository = scope.get(),
            )
            else -> throw IllegalArgumentException(
                "StatusBarManager not providable for class ${host::class.java}",
            )
        }
}
