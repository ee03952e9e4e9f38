/*
 * Runs navigation requests, taken either from a view model's stream or by a direct call.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Carries out the navigation requests of a fragment's view model; disposing it ends the subscription.
 */
interface NavigationService : Disposable {
    fun subscribeViewRequest(viewRequest: ViewRequest<NavigationRequest>)
    /**
     * Handles one request at once on the caller's thread, which must be the main thread for
     * fragment work.
     */
    fun executeNavigationRequest(request: NavigationRequest)
}
