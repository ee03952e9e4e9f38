/*
 * Exposes card and payment state as read-only properties whose getters call CardRepository on
 * every read, so no value is cached here.
 */
package at.privatra.sdk.ui.features.provider

import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BCUiPayableAccount

internal class BCUiCardProviderImpl(
    private val cardRepository: CardRepository
) : BCUiCardProvider {

    override val canPay: Boolean
        @Throws(BCTokenException::class)
        get() = cardRepository.canPay()

    override val currentBarcode: String?
        get() = cardRepository.getCurrentBarcode()

    override val currentContractId: String?
        get() = cardRepository.getCurrentContractId()

    override val currentPayableAccount: BCUiPayableAccount?
        @Throws(BCTokenException::class)
        get() = cardRepository.getCurrentPayableAccount()

    override val payableAccounts: List<BCUiPayableAccount>
        get() = cardRepository.getPayableAccounts()
}
