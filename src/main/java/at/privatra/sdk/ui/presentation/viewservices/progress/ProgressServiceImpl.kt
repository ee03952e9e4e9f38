/*
 * Shows and hides a single blocking progress dialog on the provider's activity, driven by two
 * relays. forceProgress adjusts a nesting counter: a positive counter shows the dialog, and
 * dropping to zero or below pushes false into progressVisible. progressVisible is throttled to one
 * value per 250 ms, and a false hides the dialog only if the counter is still not positive. Each
 * show and hide also posts a loading tracking event.
 */
package at.privatra.sdk.ui.presentation.viewservices.progress

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventIsLoading
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.views.progress.ProgressDialog
import at.privatra.sdk.ui.utils.rx.subscribeMain
import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.inject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class ProgressServiceImpl(
    private val providerRepository: ProviderRepository
) : ProgressService, KoinComponent {

    /**
     * ----- lazy members -----
     **/

    private val notificationRepositoryLazy = inject<NotificationRepository>()

    /**
     * ----- members -----
     **/

    private val disposables = CompositeDisposable()
    /**
     * Counts outstanding forceProgress(true) calls; for example, true, true, false leaves 1, so
     * the dialog stays up.
     */
    private val visibilityCounter: BehaviorRelay<Int> = BehaviorRelay.createDefault(0)
    override val progressVisible: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    /**
     * Prevents a second dialog from being added while one is showing, and is reset on hide.
     */
    private val isShowingProgress = AtomicBoolean(false)


    init {
        disposables.add(progressVisible.throttleLatest(250, TimeUnit.MILLISECONDS).subscribeMain {
            // A late false that arrives after the counter has risen again is ignored, so the
            // dialog is not torn down under an active request.
            if (it) showProgress() else visibilityCounter.value!!.takeIf { it <= 0 }?.let {
                hideProgress()
            }
        })

        disposables.add(visibilityCounter.subscribeMain {
            if (it > 0) showProgress() else progressVisible.accept(false)
        })
    }

    private fun hideProgress() {
        val fragment =
            requireActivity().supportFragmentManager.findFragmentByTag(PROGRESS_DIALOG_TAG) as? DialogFragment
        fragment?.dismissAllowingStateLoss()
        isShowingProgress.set(false)
        getNotificationRepository().post(BCUiTrackingEventIsLoading(false))
    }

    private fun showProgress() {
        // Only the first show adds a dialog, while repeated shows still post the loading event.
        if (isShowingProgress.compareAndSet(false, true)) {
            val fragment = ProgressDialog.createInstance()
            fragment.isCancelable = false
            requireActivity().supportFragmentManager.beginTransaction().add(fragment, PROGRESS_DIALOG_TAG)
                .commitAllowingStateLoss()
        }
        getNotificationRepository().post(BCUiTrackingEventIsLoading(true))
    }

    /**
     * Each call shifts the counter by one. Values at or below zero count as hidden, so shows must
     * outnumber hides for the dialog to appear.
     */
    override fun forceProgress(visible: Boolean) =
        visibilityCounter.accept(visibilityCounter.value!! + if (visible) 1 else -1)

    /**
     * Throws when no activity is available, so showing and hiding fail until a context provider is
     * set.
     */
    private fun requireActivity(): FragmentActivity =
        providerRepository.contextProvider?.activity ?: throw Exception("Context provider provider not set!")

    private fun getNotificationRepository() = notificationRepositoryLazy.value

    override fun dispose() = disposables.dispose()

    override fun isDisposed(): Boolean = disposables.isDisposed

    companion object {
        private const val PROGRESS_DIALOG_TAG = "progress_dialog_fragment"
    }
}
