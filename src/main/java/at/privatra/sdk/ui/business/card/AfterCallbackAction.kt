/*
 * Wraps an optional action so that invoking it also records the payment as confirmed.
 */
package at.privatra.sdk.ui.business.card

internal class AfterCallbackAction(private val action: (() -> Unit)?, private val repository: CardRepositoryImpl) : () -> Unit {
    override fun invoke() {
        // A null action is skipped, but the confirmation is still tracked.
        action?.let { it() }
        repository.trackPaymentConfirmed()
    }
}
