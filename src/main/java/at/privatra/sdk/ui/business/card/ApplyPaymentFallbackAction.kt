/*
 * Confirms the pending request for one card through confirmMCommerceRequest, then records the
 * payment as confirmed.
 */
package at.privatra.sdk.ui.business.card

internal class ApplyPaymentFallbackAction(private val repository: CardRepositoryImpl, private val cardId: String) : () -> Unit {
    override fun invoke() {
        repository.confirmMCommerceRequest(cardId)
        repository.trackPaymentConfirmed()
    }
}
