/*
 * Shows an error overlay in two pages, driven by a relay that starts at 0: page 0 shows the amount
 * layout with a message and starts a two-second timer, and any higher page shows the reload
 * message. The timer firing and a next click both call advancePage, which cancels the timer and
 * increments the page. The button posts a reload event, and every subscription goes into the
 * shared disposables.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import android.content.Context
import androidx.annotation.ColorRes
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnReloadBarcode
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.utils.rx.subscribeIO
import com.jakewharton.rxrelay3.BehaviorRelay
import java.util.Timer
import java.util.TimerTask
import org.koin.core.component.inject

internal class PaymentOverlayErrorViewModel(
    context: Context,
    paymentModel: PaymentModel,
    isCancelled: Boolean = false,
    isMerchant: Boolean = false,
) : PaymentOverlayPaymentViewModel(paymentModel) {

    private val notificationRepository: NotificationRepository by inject()

    companion object {
        // Milliseconds before page 0 moves on by itself to the reload page.
        private const val DELAY = 2000L
    }

    @ColorRes
    override val backgroundColor =
        R.color.privatra_light_red

    /**
     * Only 0 versus non-zero matters, so pages 1, 2 and so on all take the reload branch.
     */
    private val page = BehaviorRelay.createDefault(0)

    /**
     * A cancelled Timer takes no new task, but it is scheduled only once here because the page
     * never goes back to 0.
     */
    private val timer = Timer()

    init {
        buttonText.accept(
            context.getCustomString(
                R.string.bcui_paymentoverlay_errorReloadButton
            )
        )

        icon.accept(R.drawable.bcui_ic_error)

        // A click at, say, 0.5 s moves to page 1 at once, and advancePage cancels the pending
        // task.
        onNextClicked
            .subscribeIO {
                advancePage()
            }
            .let(disposables::add)

        // The relay replays 0 on subscribe, so the timer starts here, and distinctUntilChanged
        // keeps a repeated 0 from scheduling again.
        page
            .distinctUntilChanged()
            .subscribeIO {
                if (it == 0) {
                    scheduleAdvance()

                    pageType.accept(PageType.AMOUNT)

                    // isMerchant wins over isCancelled, which wins over the payment's error; a
                    // null error falls back to the generic error text.
                    val msg = when {
                        isMerchant -> paymentModel.merchant
                        isCancelled -> context.getString(R.string.bcui_paymentoverlay_cancelled)
                        else -> paymentModel.error ?: context.getString(R.string.bcui_paymentoverlay_error)
                    }

                    message.accept(msg)
                } else {
                    pageType.accept(PageType.RELOAD)

                    val msg = context.getCustomString(
                        if (isCancelled) R.string.bcui_paymentoverlay_cancelledReload else R.string.bcui_paymentoverlay_errorReload,
                    )

                    message.accept(msg)
                }
            }
            .let(disposables::add)

        onButtonClicked
            .subscribeIO {
                notificationRepository.post(BCUiCardViewEventOnReloadBarcode)
            }
            .let(disposables::add)
    }

    private fun advancePage() {
        // Cancelling first keeps a still-pending task from adding a second step; cancelling an
        // already cancelled Timer has no effect.
        timer.cancel()
        page.accept((page.value ?: 0) + 1)
    }

    private fun scheduleAdvance() {
        timer.schedule(object : TimerTask() {
            override fun run() {
                advancePage()
            }
        }, DELAY)
    }


}
