/*
 * Adapts UserSession.unlock to a nullable two-argument callback; the non-null assertions throw if
 * the reader or responder is null.
 */
package com.garvivel.b.c.notify

import com.garvivel.core.api.Reader2 as BodyReader
import com.garvivel.core.api.Responder
import com.garvivel.core.api.ResponseStatus

class ServiceStateUpdater internal constructor(
    private val receiver: UserSession
) : (BodyReader?, Responder<ResponseStatus>?) -> Unit {
    override fun invoke(reader: BodyReader?, callBack: Responder<ResponseStatus>?) =
        UserSession.unlock(receiver, reader!!, callBack!!)
}
