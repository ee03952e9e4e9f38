/*
 * Subscribes to MessageRequest streams and handles each request on the main thread. A
 * DialogRequest adds a BCUiMessageDialog to the fragment's child fragment manager, and a
 * DismissRequest dismisses every such dialog there. Each subscription is held in one
 * CompositeDisposable, and dispose ends all of them.
 */
package at.privatra.sdk.ui.presentation.viewservices.message

import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.views.dialog.BCUiMessageDialog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import timber.log.Timber

/**
 * Shows each [DialogRequest] as a dialog of [fragment]; a [DismissRequest] closes all of them.
 */
class MessageServiceImpl(private val fragment: Fragment) : MessageService {

    private val disposables = CompositeDisposable()

    override fun subscribeMessageRequests(viewRequest: ViewRequest<MessageRequest>) {
        disposables.add(
            viewRequest.notifications
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ handle(it) }, { Timber.e(it) })
        )
    }

    private fun handle(request: MessageRequest) {
        // A request that arrives while the fragment is detached has already left the request
        // queue, so it is dropped.
        if (!fragment.isAdded) return
        val manager = fragment.childFragmentManager
        when (request) {
            is DialogRequest -> manager.beginTransaction()
                .add(BCUiMessageDialog.createInstance(request.model), DIALOG_TAG)
                .commitAllowingStateLoss()
            DismissRequest -> manager.fragments
                .filterIsInstance<BCUiMessageDialog>()
                .forEach { it.dismissAllowingStateLoss() }
        }
    }

    override fun dispose() = disposables.dispose()

    override fun isDisposed(): Boolean = disposables.isDisposed

    private companion object {
        const val DIALOG_TAG = "bcui_message_dialog"
    }
}
