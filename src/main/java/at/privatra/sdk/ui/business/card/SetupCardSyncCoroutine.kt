/*
 * Syncs cards only when the token manager is unlocked, and otherwise does nothing.
 */
package at.privatra.sdk.ui.business.card

class SetupCardSyncCoroutine(private val repository: CardRepositoryImpl) {
    suspend operator fun invoke() {
        if (repository.tokenManager.isUnlocked) {
            repository.syncCards()
        }
    }
}
