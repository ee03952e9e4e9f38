/*
 * Declares a grant check for one permission name and a hook that takes a view model's
 * permission-request channel.
 */
package at.privatra.sdk.ui.presentation.viewservices.permission

import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Asks the system for the runtime permissions a fragment's view model requests; disposing it ends the subscription.
 */
interface PermissionService : Disposable {
    fun isPermissionGranted(permission: String): Boolean
    fun subscribePermissionRequest(viewRequest: ViewRequest<PermissionRequest>)
}
