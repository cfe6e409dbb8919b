/*
 * Callback that writes the given filter status for a session through UserSession.applyStatus.
 */
package com.garvivel.b.c.notify

import com.garvivel.data.model.WebFilterMode
import com.garvivel.core.api.Writer2

class StatusNotifier internal constructor(
    private val session: UserSession,
    private val status: WebFilterMode
) : (Writer2) -> Unit {
    override fun invoke(writer2: Writer2) = UserSession.applyStatus(session, writer2, status)
}
