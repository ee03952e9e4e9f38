/*
 * Holds a vending-machine purchase and converts it to the PaymentModel that an overlay shows.
 */
package at.privatra.sdk.ui.business.models

/**
 * A purchase at a BlueBuy vending machine, waiting for the user's confirmation.
 */
class BCUiBluebuyPaymentData(
    val amount: Int,
    val currencyCode: String?,
    val merchant: String,
    val onAccept: (() -> Unit)? = null,
    val onCancel: (() -> Unit)? = null,
)

/**
 * A null currency code falls back to EUR, and details stays null.
 */
fun BCUiBluebuyPaymentData.toPaymentModel(): PaymentModel =
    PaymentModel(amount, Currency(currencyCode ?: "EUR"), merchant, acceptedAction = onAccept, cancelledAction = onCancel)
