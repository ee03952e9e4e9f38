/*
 * Binds a request identifier so the token manager's merchant token approval can be started later
 * with only a result callback.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCTokenManager

class ApproveMerchantTokenCallback(private val repository: CardRepositoryImpl, private val identifier: Long) :
    (BCTokenManager.BCTokenResultCallback<Boolean>) -> Unit {
    override fun invoke(callback: BCTokenManager.BCTokenResultCallback<Boolean>) {
        // The Boolean outcome goes to the callback, not to this method's caller.
        repository.tokenManager.approveMerchantTokenRequest(identifier, callback)
    }
}
