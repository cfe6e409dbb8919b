package com.garvivel.app.profile

import com.garvivel.base.profile.ProfileSession
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

/**
 * Flow emitter used in the profile flow chain.
 *
 * Watches the device store for [query] and switches to the profiles watched for each
 * emitted value; emits `null` when the query or the emitted value is absent.
 */
internal class LatestQueryFlowEmitter(private val repository: SyncManager) :
    suspend (FlowCollector<ProfileSession?>, String?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<ProfileSession?>, query: String?) {
        val flow = if (query != null) {
            // transformLatest cancels the previous profile watch on each new device store value,
            // so only the latest one is followed.
            repository.deviceStore.watchProfile(query).transformLatest<String?, ProfileSession?> { diff ->
                emitAll(if (diff != null) repository.profiles.observeProfile(diff) else flowOf(null))
            }
        } else {
            // A null query emits one null and completes.
            flowOf(null)
        }
        collector.emitAll(flow)
    }
}
