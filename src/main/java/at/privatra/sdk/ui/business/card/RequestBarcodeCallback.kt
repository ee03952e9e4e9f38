/*
 * Requests a barcode for the model's card. If the token manager returns a value at once, that
 * value is stored on the repository as the card's barcode.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCBarcode
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.models.CardModel

internal class RequestBarcodeCallback(private val repository: CardRepositoryImpl, private val model: CardModel) :
    (BCTokenManager.BCTokenResultCallback<BCBarcode>) -> Unit {
    override fun invoke(callback: BCTokenManager.BCTokenResultCallback<BCBarcode>) {
        // Without a card, nothing is requested and the callback is never handed to the token
        // manager.
        val card = model.card ?: return
        repository.tokenManager.requestBarcodeForCard(card.reference, callback)
            ?.let { repository.applyBarcode(card.id, BCBarcode(it, null, null, 0)) }
    }
}
