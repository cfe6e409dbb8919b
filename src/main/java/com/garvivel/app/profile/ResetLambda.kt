package com.garvivel.app.profile

/**
 * Lambda that delegates to [SyncManager.runLicenseCheck].
 */
internal class ResetLambda(private val repository: SyncManager) : suspend () -> Unit {
    override suspend fun invoke() {
        // Whether anything syncs depends on the login check inside runLicenseCheck.
        repository.runLicenseCheck()
    }
}
