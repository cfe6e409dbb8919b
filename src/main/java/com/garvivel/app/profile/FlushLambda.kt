package com.garvivel.app.profile

/**
 * Call object that flushes the bound SyncManager's settings when suspended-invoked.
 */
internal class FlushLambda(private val service: SyncManager) {
    suspend operator fun invoke() {
        service.settings.startSync()
    }
}
