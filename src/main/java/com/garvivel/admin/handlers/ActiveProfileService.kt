package com.garvivel.admin.handlers

import com.garvivel.desktop.admin.MessageDispatcher
import com.garvivel.core.api.ResponseStatus
import com.garvivel.app.profile.SyncManager

class ActiveProfileService(_ctxt: SyncManager, _admin: AdminDispatcher) {

    private val context: SyncManager = _ctxt

    companion object {
        fun getActiveProfile(service: ActiveProfileService, reply: MessageDispatcher.RequestCallBack<ResponseStatus>) {
            val ctxt = service.context
            val prf = ctxt.findPendingUpload()
            val body = ActiveProfileReply(prf?.findSettings(),
                    prf?.findRequestStore())
            reply.ok(body)
        }
    }
}
