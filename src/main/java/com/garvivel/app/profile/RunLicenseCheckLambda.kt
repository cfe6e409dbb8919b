/*
 * Wraps SyncManager.runLicenseCheck so the object can be called as a suspend function.
 */
package com.garvivel.app.profile

internal class RunLicenseCheckLambda(private val service: SyncManager) {
    suspend operator fun invoke() {
        service.runLicenseCheck()
    }
}
