/*
 * Wraps a continuation as a no-argument callback that resumes it with Unit.
 */
package com.garvivel.b.c.notify

import kotlin.coroutines.Continuation

class ResumeContinuation internal constructor(private val continuation: Continuation<Unit>) :
    () -> Unit {
    override fun invoke() = continuation.resumeWith(Result.success(Unit))
}
