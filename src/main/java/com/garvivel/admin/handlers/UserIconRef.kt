/*
 * Binds an AdminSetup to the static getUserIcon so it registers as a (reader, responder) endpoint,
 * passing both arguments straight through.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Reader2 as BodyReader
import com.garvivel.core.api.Responder as RequestCallBack
import com.garvivel.core.api.ResponseStatus

class UserIconRef(private val receiver: AdminSetup) : (BodyReader, RequestCallBack<ResponseStatus>) -> Unit {
    override fun invoke(p1: BodyReader, p2: RequestCallBack<ResponseStatus>) {
        return AdminSetup.getUserIcon(receiver, p1, p2)
    }
}
