/*
 * Binds an AdminSetup to the static systemInfo as a responder-only endpoint, since this request
 * takes no body reader.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Responder as RequestCallBack
import com.garvivel.core.api.ResponseStatus

class SystemInfoRef(private val receiver: AdminSetup) : (RequestCallBack<ResponseStatus>) -> Unit {
    override fun invoke(p1: RequestCallBack<ResponseStatus>) {
        return AdminSetup.systemInfo(receiver, p1)
    }
}
