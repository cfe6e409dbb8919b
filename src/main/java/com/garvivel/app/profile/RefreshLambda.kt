package com.garvivel.app.profile

import kotlinx.coroutines.CoroutineScope

/**
 * Lambda that syncs all profiles and, when [refresh] is `true`, also sends the reports.
 */
internal class RefreshLambda(private val repository: SyncManager, private val refresh: Boolean) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.syncAllProfiles()
        // Reports go out only after the full profile sync finishes, and only when refresh is true.
        if (refresh) repository.sendReports()
    }
}
