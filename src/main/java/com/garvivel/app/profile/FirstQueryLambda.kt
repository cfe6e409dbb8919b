package com.garvivel.app.profile

import com.garvivel.base.profile.ProfileSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * Lambda that retrieves the first [ProfileSession] emitted for the given [query].
 */
internal class FirstQueryLambda(
    private val repository: SyncManager,
    private val query: String
) : suspend (CoroutineScope) -> ProfileSession? {
    /**
     * Suspends until the watch emits once; later emissions are ignored and collection stops.
     */
    override suspend fun invoke(scope: CoroutineScope): ProfileSession? =
        repository.profiles.observeProfile(query).first()
}
