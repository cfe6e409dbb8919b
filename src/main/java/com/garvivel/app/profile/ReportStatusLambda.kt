/*
 * Wraps SyncManager.sendReports so the object can be called as a suspend function.
 */
package com.garvivel.app.profile

internal class ReportStatusLambda(private val service: SyncManager) {
    suspend operator fun invoke() {
        service.sendReports()
    }
}
