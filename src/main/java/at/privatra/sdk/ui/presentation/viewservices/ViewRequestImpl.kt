/*
 * Delivers raised requests to every live subscriber. While there are none, it queues the requests
 * instead. One lock on the subscriber list guards both the subscribers and the queue.
 */
package at.privatra.sdk.ui.presentation.viewservices

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

/**
 * Requests may be raised from any thread. While nobody observes (e.g. between the destruction of a fragment and the
 * creation of the next one), requests are queued and handed to the next observer.
 */
class ViewRequestImpl<T : Any> : ViewRequest<T> {

    private val observers = mutableListOf<ObservableEmitter<T>>()
    private val pending = mutableListOf<T>()

    override val notifications: Observable<T> = Observable.create { emitter ->
        synchronized(observers) {
            // Only the first subscriber after a gap receives the queued requests, in the order
            // they were raised; the queue is then emptied.
            pending.forEach { emitter.onNext(it) }
            pending.clear()
            observers.add(emitter)
        }
        // Disposing a subscription removes its emitter; once none are left, raise queues again.
        emitter.setCancellable { synchronized(observers) { observers.remove(emitter) } }
    }

    fun raise(request: T) {
        synchronized(observers) {
            // With two subscribers, each receives every request.
            if (observers.isEmpty()) pending.add(request) else observers.forEach { it.onNext(request) }
        }
    }
}
