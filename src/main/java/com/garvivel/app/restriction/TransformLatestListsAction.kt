/*
 * Collects the updates of the latest sync state into a LicenseListCollector for the owning
 * service.
 */
package com.garvivel.app.restriction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.transformLatest

class TransformLatestListsAction(private val owner: ProxyService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.serverContext
            .observeSyncState()
            .transformLatest {
                emitAll(it?.updates ?: emptyFlow())
            }
            .collect(LicenseListCollector(owner))
    }
}
