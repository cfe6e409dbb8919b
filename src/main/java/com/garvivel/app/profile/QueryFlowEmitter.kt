package com.garvivel.app.profile

import com.garvivel.base.profile.ProfileSession
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Flow emitter used in the profile flow pipeline.
 *
 * Given an optional [query], emits the profiles watched for that query,
 * or a single `null` when the query is absent.
 */
internal class QueryFlowEmitter(private val repository: SyncManager) :
    suspend (FlowCollector<ProfileSession?>, String?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<ProfileSession?>, query: String?) {
        val flow = query?.let { repository.profiles.observeProfile(it) }
        // A null query emits a single null and completes, so collectors still receive a value.
        collector.emitAll(flow ?: flowOf(null))
    }
}
