/*
 * Sends the one stored request through the sync manager's sender when invoked; the passed
 * coroutine scope is ignored.
 */
package com.garvivel.app.profile

import com.garvivel.http.request.RequestConsumer
import kotlinx.coroutines.CoroutineScope

/**
 * Lambda that sends [request] through the manager's sender.
 */
internal class SendRequestLambda(
    private val repository: SyncManager,
    private val request: RequestConsumer<Unit>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception thrown by requestFromSpec propagates to whoever invokes this lambda.
        repository.sender.requestFromSpec(request)
    }
}
