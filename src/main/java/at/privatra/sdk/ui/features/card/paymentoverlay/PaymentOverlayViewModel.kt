/*
 * Base for overlay models. Subclasses add their subscriptions to the shared container, and dispose
 * ends them all.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay

import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * View model of a card's payment overlay; the overlay view disposes it when it detaches.
 */
abstract class PaymentOverlayViewModel {
    protected val disposables = CompositeDisposable()

    open fun dispose() {
        disposables.dispose()
    }
}
