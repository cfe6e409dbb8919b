package com.garvivel.app.profile

import com.garvivel.account.login.LicenseStatus
import kotlinx.coroutines.CoroutineScope

/**
 * Lambda that builds a status request from the manager's database and edition
 * and submits it through the manager's sender.
 */
internal class SubmitRequestLambda(private val repository: SyncManager) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The request is rebuilt on every call, so it uses the database and edition current at
        // that moment.
        repository.sender.requestFromSpec(
            LicenseStatus.buildStatusRequest(
                prefs = repository.database,
                edition = repository.edition,
            )
        )
    }
}
