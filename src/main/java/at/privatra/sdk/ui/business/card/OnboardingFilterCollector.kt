package at.privatra.sdk.ui.business.card

import kotlinx.coroutines.flow.FlowCollector

// Passes on only the sync states that follow an online card load.
internal class OnboardingFilterCollector<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any other state is silently dropped; both success and failure of the online load still
        // pass.
        when (value) {
            CardRepositoryImpl.SyncState.ONLINE_CARDS,
            CardRepositoryImpl.SyncState.ONLINE_CARDS_FAILED -> collector.emit(value)
        }
    }
}
