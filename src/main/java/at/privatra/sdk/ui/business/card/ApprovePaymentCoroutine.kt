/*
 * Suspends until the payment approval callback reports a result. Cancellation always propagates.
 * Other failures become a card view error event when commerce data is present, and are otherwise
 * rethrown.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.business.models.BCUiMCommerceError
import at.privatra.sdk.ui.business.models.MCommerceData
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceError
import at.privatra.sdk.ui.utils.coroutines.awaitCallback
import kotlinx.coroutines.CancellationException

internal class ApprovePaymentCoroutine(
    private val commerceData: MCommerceData?,
    private val repository: CardRepositoryImpl,
    private val identifier: Long,
    private val paymentReference: String
) {
    suspend operator fun invoke() {
        try {
            awaitCallback(ApprovePaymentCallback(repository, identifier, paymentReference))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The elvis rethrows the original exception whenever let yields null, as it does when
            // commerceData is null.
            commerceData?.let {
                repository.notificationRepository.post(BCUICardViewEventOnMCommerceError(BCUiMCommerceError))
            } ?: throw e
        }
    }

}
