package com.garvivel.app.profile

import com.garvivel.clock.Payload
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.CoroutineScope

/**
 * Lambda that cancels any pending job and publishes the new synchronization [state].
 *
 * If [state] is disabled with a positive remaining duration, a one-shot job is scheduled
 * at the point when that duration elapses so that synchronization is re-enabled.
 */
internal class ScheduleStateLambda(
    private val repository: SyncManager,
    private val state: ExpiringValue
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Cancel first so an older timer cannot re-enable sync after the new state is published.
        repository.syncJob?.cancel()
        repository.syncJob = null
        repository.stateFlow.value = (state)

        if (!state.isEnabled && state.remaining.isPositive()) {
            // Absolute wake time on the System.nanoTime clock, e.g. remaining 30s at nanoTime
            // 1000s gives 1030s.
            val nextAwaken = state.remaining
            repository.syncJob = with(Payload) { scope.schedule(nextAwaken.inWholeMilliseconds, ResetStateLambda(repository)) }
        }
    }
}
