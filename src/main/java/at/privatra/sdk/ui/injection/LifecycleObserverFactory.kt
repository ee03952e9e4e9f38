/*
 * Koin factory that creates a LifecycleObserverImpl and registers it on the process-wide lifecycle
 * before returning it.
 */
package at.privatra.sdk.ui.injection

import androidx.lifecycle.ProcessLifecycleOwner
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserverImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LifecycleObserverFactory : (Scope, ParametersHolder) -> LifecycleObserver {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LifecycleObserver =
        LifecycleObserverImpl().apply {
            // Each resolution adds another registered observer, and ProcessLifecycleOwner's
            // lifecycle expects addObserver on the main thread.
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
}
