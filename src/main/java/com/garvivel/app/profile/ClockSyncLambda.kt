/*
 * Binds one SyncManager so that starting its server clock sync can be passed around as a suspend
 * call.
 */
package com.garvivel.app.profile

/**
 * Call object that syncs the bound SyncManager's server clock when suspended-invoked.
 */
internal class ClockSyncLambda(private val service: SyncManager) {
    suspend operator fun invoke() {
        service.serverClock.startSync()
    }
}
