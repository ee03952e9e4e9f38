/*
 * Models what a payment overlay shows, and builds error variants of a payment model from a UI
 * error.
 */
package at.privatra.sdk.ui.business.models

/**
 * What a payment overlay shows: a payment (PaymentModel) or a message (PaymentMessageModel).
 */
interface PaymentOverlayModel

/**
 * An amount of Int.MIN_VALUE means there is no amount; the overlay then shows the header message
 * (the details).
 */
class PaymentModel(
    val amount: Int,
    val currency: Currency,
    val merchant: String,
    val details: String? = null,
    val acceptedAction: (() -> Unit)? = null,
    val cancelledAction: (() -> Unit)? = null,
    val error: String? = null,
) : PaymentOverlayModel {
    val headerMessage: String?
        get() = details

    /**
     * This empty companion exists so that withError can be called as PaymentModel.withError.
     */
    companion object
}

class PaymentMessageModel(val header: String, val footer: String, val isRevoked: Boolean) : PaymentOverlayModel

/**
 * The error overlay's model: the BlueBuy payment's model (or one without amount) with the error's
 * message.
 */
fun PaymentModel.Companion.withError(error: BCUiError, paymentData: BCUiBluebuyPaymentData?): PaymentModel {
    // Without payment data, the model has no amount, EUR as currency, an empty merchant and no
    // actions.
    val model = paymentData?.toPaymentModel() ?: PaymentModel(Int.MIN_VALUE, Currency("EUR"), "")
    // Every field is copied and only error is set; object errors carry no message, so error is
    // then null.
    return PaymentModel(
        model.amount,
        model.currency,
        model.merchant,
        model.details,
        model.acceptedAction,
        model.cancelledAction,
        error.message,
    )
}
