/*
 * Wraps SyncManager.syncAllProfiles so the object can be called as a suspend function.
 */
package com.garvivel.app.profile

internal class RunUpdateCheckLambda(private val service: SyncManager) {
    suspend operator fun invoke() {
        service.syncAllProfiles()
    }
}
