/*
 * Adapts AdminMessageHandler.auth to the (reader, responder) function shape the dispatcher
 * registers, binding the handler whose session it refreshes.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Reader2 as BodyReader
import com.garvivel.core.api.Responder as RequestCallBack
import com.garvivel.core.api.ResponseStatus

class AuthRequestRef(private val receiver: AdminMessageHandler) : (BodyReader, RequestCallBack<ResponseStatus>) -> Unit {
    override fun invoke(p1: BodyReader, p2: RequestCallBack<ResponseStatus>) {
        return AdminMessageHandler.auth(receiver, p1, p2)
    }
}
