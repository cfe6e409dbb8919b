package com.garvivel.b.c.notify

import com.garvivel.data.model.WebFilterMode
import com.garvivel.core.api.Writer2

class DisabledNotifier internal constructor(private val session: UserSession) :
    (Writer2) -> Unit {
    /**
     * Same as StatusNotifier, with the status fixed to WebFilterMode.Disabled.
     */
    override fun invoke(writer2: Writer2) = UserSession.applyStatus(session, writer2, WebFilterMode.Disabled)
}
