/*
 * Answers the active-profile query from the sync manager's pending upload, with the companion
 * building the reply body from that upload's settings and requests.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Responder
import com.garvivel.core.api.ResponseStatus
import com.garvivel.app.profile.SyncManager

class ActiveProfileService(_ctxt: SyncManager, _admin: AdminMessageHandler) {

    private val context: SyncManager = _ctxt

    companion object {
        fun getActiveProfile(service: ActiveProfileService, reply: Responder<ResponseStatus>) {
            val ctxt = service.context
            val prf = ctxt.findPendingUpload()
            // With no pending upload both arguments are null, so the reply body writes nil.
            val body = ActiveProfileReply(prf?.settings,
                    prf?.requests)
            reply.reply(body)
        }
    }
}
