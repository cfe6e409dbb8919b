/*
 * Writes an app kill notice as app id, detail, then the reason's enum ordinal, in that order.
 */
package com.garvivel.b.c.notify

import com.garvivel.kill.KillReason
import com.garvivel.core.api.Writer2

class ApplicationStateNotifier internal constructor(
    private val appId: String,
    private val detail: String,
    private val reason: KillReason
) : (Writer2) -> Unit {
    override fun invoke(writer2: Writer2) {
        writer2
            .writeString(appId)
            .writeString(detail)
            .writeInt(reason.ordinal)
    }
}
