package com.garvivel.app.profile

import kotlin.time.Duration.Companion.seconds

/**
 * Clears the scheduled job and re-enables synchronization.
 */
internal class ResetStateLambda(private val repository: SyncManager) : suspend () -> Unit {
    override suspend fun invoke() {
        // This runs as the scheduled job itself, so its own handle is dropped.
        repository.syncJob = null
        repository.stateFlow.value = ExpiringValue(true, 0.seconds)
    }
}
