/*
 * Maps each card model to its card id, using "DEFAULT_CARD" for models without a card.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.business.models.CardModel

object CardIdsMapper : (Map<String, CardModel>) -> List<String> {
    override fun invoke(cardModels: Map<String, CardModel>) = cardModels.values.map { it.card?.id ?: "DEFAULT_CARD" }
}
