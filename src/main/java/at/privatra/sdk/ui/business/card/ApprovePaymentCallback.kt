/*
 * Binds an identifier and a payment reference so the token manager's payment approval can be
 * started later with only a result callback.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCTokenManager

internal class ApprovePaymentCallback(
    private val repository: CardRepositoryImpl,
    private val identifier: Long,
    private val paymentReference: String
) : (BCTokenManager.BCTokenResultCallback<Boolean>) -> Unit {
    override fun invoke(callback: BCTokenManager.BCTokenResultCallback<Boolean>) {
        // Passes 0 as the third argument on every call.
        repository.tokenManager.approvePayment(identifier, paymentReference, 0, callback)
    }
}
