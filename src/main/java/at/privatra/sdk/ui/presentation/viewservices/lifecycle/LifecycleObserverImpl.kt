/*
 * Turns start and stop callbacks into Boolean values on a relay.
 */
package at.privatra.sdk.ui.presentation.viewservices.lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.core.Observable

/**
 * Observes the app process (ProcessLifecycleOwner): true once it is started, false once it is stopped.
 */
class LifecycleObserverImpl : LifecycleObserver, DefaultLifecycleObserver {

    /**
     * A BehaviorRelay hands each new subscriber the latest value; before the first onStart it has
     * none, and it never errors or completes.
     */
    private val foreground = BehaviorRelay.create<Boolean>()

    override fun isForeground(): Observable<Boolean> = foreground

    override fun onStart(owner: LifecycleOwner) = foreground.accept(true)

    override fun onStop(owner: LifecycleOwner) = foreground.accept(false)
}
