/*
 * Shows a revoked-merchant-token overlay in two pages, driven by a relay that starts at 0: page 0
 * shows the merchant with the amount layout and schedules a two-second advance, and any higher
 * page shows the reload message. The timer firing and a next click both go through advancePage,
 * which cancels the timer and increments the page. The button posts a reload event, and every
 * subscription goes into the shared disposables.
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

internal class PaymentOverlayMerchantTokenRevokedViewModel(
    context: Context,
    paymentModel: PaymentModel,
) : PaymentOverlayPaymentViewModel(paymentModel) {

    private val notificationRepository: NotificationRepository by inject()

    companion object {
        private const val DELAY = 2000L
    }

    @ColorRes
    override val backgroundColor =
        R.color.privatra_light_red

    private val page = BehaviorRelay.createDefault(0)

    /**
     * A var, so scheduleAdvance can swap in a fresh Timer after a cancel.
     */
    private var timer = Timer()

    init {
        buttonText.accept(
            context.getCustomString(
                R.string.bcui_merchantTokenRequest_revokedReloadButton
            )
        )

        icon.accept(R.drawable.bcui_ic_error)

        onNextClicked
            .subscribeIO {
                advancePage()
            }
            .let(disposables::add)

        // The relay replays 0 on subscribe, so the first schedule happens here;
        // distinctUntilChanged keeps a repeated 0 from scheduling again.
        page
            .distinctUntilChanged()
            .subscribeIO {
                if (it == 0) {
                    scheduleAdvance()
                    pageType.accept(PageType.AMOUNT)
                    // Page 0 shows the merchant from the payment model as its message.
                    message.accept(paymentModel.merchant)
                } else {
                    pageType.accept(PageType.RELOAD)
                    message.accept(
                        context.getCustomString(R.string.bcui_merchantTokenRequest_revokedReload)
                    )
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
        // After a next click at 0.5 s, this drops the task due at 2 s, so the page goes to 1 only
        // once.
        timer.cancel()
        page.accept((page.value ?: 0) + 1)
    }

    private fun scheduleAdvance() {
        // A cancelled Timer takes no task, so a new one is needed before scheduling again; the
        // previous one, unused or already cancelled by advancePage, is cancelled to end its thread.
        timer.cancel()
        timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                advancePage()
            }
        }, DELAY)
    }
}
