/*
 * Binds a payment confirmation state and a reference so that cancelling the payment needs only a
 * result callback, which receives the token manager's Boolean outcome.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.models.PaymentStateConfirm

internal class CancelPaymentCallback(
    private val repository: CardRepositoryImpl,
    private val confirm: PaymentStateConfirm,
    private val paymentReference: String
) : (BCTokenManager.BCTokenResultCallback<Boolean>) -> Unit {
    override fun invoke(callback: BCTokenManager.BCTokenResultCallback<Boolean>) {
        // Only the identifier is read from the confirm state.
        repository.tokenManager.cancelPayment(confirm.identifier, paymentReference, callback)
    }
}
