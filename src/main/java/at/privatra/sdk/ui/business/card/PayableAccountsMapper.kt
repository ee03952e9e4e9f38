/*
 * Turns card models into payable accounts, keeping only models that can pay and have a card, in
 * the map's value order.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.CardModel
import at.privatra.sdk.ui.business.models.toPayableAccount

internal object PayableAccountsMapper : (Map<String, CardModel>) -> List<BCUiPayableAccount> {
    override fun invoke(cardModels: Map<String, CardModel>) = cardModels.values
        .filter { it.canPay() }
        .mapNotNull { it.card }
        .map { it.toPayableAccount() }
}
