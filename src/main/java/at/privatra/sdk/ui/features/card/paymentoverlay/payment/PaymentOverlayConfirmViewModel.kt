/*
 * Two overlay models that fill the payment view's shared relays when they are built. The confirm
 * model shows the swipe hint and the merchant, and on the first button click moves to CONFIRMED
 * and runs the accepted action. The success model shows the success icon and the merchant.
 * backgroundColor holds a color resource id, not a color value.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import android.content.Context
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.utils.rx.subscribeIO

/**
 * A payment waiting for the user: the swipe button accepts it (the model's accepted action) and
 * the page then shows the loading view until the payment's result replaces this overlay.
 */
internal class PaymentOverlayConfirmViewModel(
    context: Context,
    paymentModel: PaymentModel,
) : PaymentOverlayPaymentViewModel(paymentModel) {

    override val backgroundColor = R.color.privatra_blue

    init {
        pageType.accept(PageType.CONFIRM)
        buttonText.accept(context.getCustomString(R.string.bcui_swipe_hint))
        message.accept(paymentModel.merchant)
        onButtonClicked
            .subscribeIO {
                // Checking the page type first runs the accepted action at most once, however
                // often the button fires. The page type switches before the action runs.
                if (pageType.value == PageType.CONFIRM) {
                    pageType.accept(PageType.CONFIRMED)
                    // Without an accepted action the page still moves to CONFIRMED.
                    paymentModel.acceptedAction?.invoke()
                }
            }
            .let(disposables::add)
    }
}

/**
 * A payment that went through: amount, success icon and merchant.
 */
internal class PaymentOverlaySuccessViewModel(paymentModel: PaymentModel) : PaymentOverlayPaymentViewModel(paymentModel) {
    override val backgroundColor = R.color.privatra_green

    init {
        icon.accept(R.drawable.bcui_ic_success)
        message.accept(paymentModel.merchant)
    }
}
