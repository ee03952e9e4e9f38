/*
 * A stream of foreground state, fed by LifecycleObserverImpl from lifecycle callbacks.
 */
package at.privatra.sdk.ui.presentation.viewservices.lifecycle

import io.reactivex.rxjava3.core.Observable

/**
 * Whether the app is in the foreground (started) or in the background.
 */
interface LifecycleObserver {
    fun isForeground(): Observable<Boolean>
}
