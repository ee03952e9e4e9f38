/*
 * Approves the merchant token payment for one card, then records the payment as confirmed.
 */
package at.privatra.sdk.ui.business.card

internal class ApplyPaymentAction(private val repository: CardRepositoryImpl, private val cardId: String) : () -> Unit {
    override fun invoke() {
        repository.approveMerchantTokenPayment(cardId)
        repository.trackPaymentConfirmed()
    }
}
