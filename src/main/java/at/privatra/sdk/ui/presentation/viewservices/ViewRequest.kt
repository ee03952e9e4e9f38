/*
 * Exposes a view model's requests as one Observable that view services subscribe to.
 */
package at.privatra.sdk.ui.presentation.viewservices

import io.reactivex.rxjava3.core.Observable

/**
 * A stream of UI requests (navigation, messages, permissions) that a view model raises and the fragment-bound view
 * service carries out.
 */
interface ViewRequest<T : Any> {
    val notifications: Observable<T>
}
