/*
 * Binds a merchant token confirmation state so that its request can be cancelled later with only a
 * result callback; only the state's identifier is used.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenConfirm

class CancelMerchantTokenCallback(private val repository: CardRepositoryImpl, private val confirm: PaymentStateMerchantTokenConfirm) :
    (BCTokenManager.BCTokenResultCallback<Boolean>) -> Unit {
    override fun invoke(callback: BCTokenManager.BCTokenResultCallback<Boolean>) {
        repository.tokenManager.cancelMerchantTokenRequest(confirm.identifier, callback)
    }
}
