/*
 * Connects a ViewRequest of MessageRequest values to dialogs shown in one fragment.
 */
package at.privatra.sdk.ui.presentation.viewservices.message

import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Shows the dialogs a fragment's view model asks for; disposing it ends the subscription.
 */
interface MessageService : Disposable {
    fun subscribeMessageRequests(viewRequest: ViewRequest<MessageRequest>)
}
