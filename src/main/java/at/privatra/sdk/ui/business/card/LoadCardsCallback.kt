/*
 * Starts loading cards from the token manager; the loaded card list is delivered to the supplied
 * result callback.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCTokenManager

class LoadCardsCallback(private val repository: CardRepositoryImpl):
        (BCTokenManager.BCTokenResultCallback<List<BCCard>>) -> Unit {
    override fun invoke(callback: BCTokenManager.BCTokenResultCallback<List<BCCard>>) {
        repository.tokenManager.getCards(callback).reversed()
    }
}
