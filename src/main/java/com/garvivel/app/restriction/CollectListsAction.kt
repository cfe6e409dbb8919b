/*
 * Streams the web filter settings of each observed sync state, or null when the state or its
 * settings are null, into a StateCollector for the owning service.
 */
package com.garvivel.app.restriction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map

class CollectListsAction(private val owner: ProxyService
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.serverContext.observeSyncState()
            .map { it?.settings?.webFilter }
            .collect(StateCollector(owner))
    }
}
