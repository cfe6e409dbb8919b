package com.garvivel.b.c.notify

import com.garvivel.data.model.AccountType
import com.garvivel.core.api.Writer2

class StatusNotifier internal constructor(
    private val session: UserSession,
    private val status: AccountType
) : (Writer2) -> Unit {
    /**
     * Writes the given status through the session's applyStatus.
     */
    override fun invoke(writer2: Writer2) = session.applyStatus(writer2, status)
}
