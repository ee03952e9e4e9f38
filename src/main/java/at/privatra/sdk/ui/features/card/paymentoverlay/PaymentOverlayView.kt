/*
 * Wraps one full-size payment view and passes it the overlay model only when that model is a
 * PaymentOverlayPaymentViewModel. Any other model, or null, clears the payment view.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayPaymentView
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayPaymentViewModel

/**
 * The card page's payment overlay: hosts a [PaymentOverlayPaymentView] for payment view models.
 */
class PaymentOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val paymentView = PaymentOverlayPaymentView(context).also {
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setViewModel(viewModel: PaymentOverlayViewModel?) {
        // as? turns a model of any other PaymentOverlayViewModel subclass into null.
        paymentView.viewModel = viewModel as? PaymentOverlayPaymentViewModel
    }
}
