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
     * Accepts an Activity directly, or a Fragment through requireActivity. That call throws
     * IllegalStateException if the fragment is not attached at resolution time.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): StatusBarColorManager =
        when (val navigationHost = params.component1<Any>()) {
            is FragmentActivity -> StatusBarColorManager(
                hostActivity = navigationHost,
                settingsRepository = scope.get(),
            )
            is Fragment -> StatusBarColorManager(
                hostActivity = navigationHost.requireActivity(),
                settingsRepository = scope.get(),
            )
            else -> throw IllegalArgumentException(
                "StatusBarManager not providable for class ${navigationHost::class.java}",
            )
        }
}
