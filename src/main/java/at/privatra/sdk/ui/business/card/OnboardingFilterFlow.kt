/*
 * Wraps a sync state flow so that collectors see only the online card load results, by routing
 * each value through OnboardingFilterCollector.
 */
package at.privatra.sdk.ui.business.card

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OnboardingFilterFlow(private val flow: Flow<CardRepositoryImpl.SyncState>) : Flow<CardRepositoryImpl.SyncState> {
    override suspend fun collect(collector: FlowCollector<CardRepositoryImpl.SyncState>) =
        flow.collect(OnboardingFilterCollector(collector))
}
