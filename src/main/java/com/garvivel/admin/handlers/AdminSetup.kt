/*
 * Answers admin setup calls. Each companion function takes an AdminSetup, which holds the
 * SyncManager context and the AdminMessageHandler dispatcher. Where a call has input, the function
 * decodes it from a Reader2 first. Status, system info, session map and user icon reply at once
 * with a value or writer object. Login, profile listing, profile creation and activation-mail
 * resend build a request object that holds the Responder, and block the calling thread with
 * runBlocking until its suspend execute finishes. Profile creation and session mapping first
 * require dispatcher.checkSession(true).
 */
package com.garvivel.admin.handlers

import com.garvivel.account.login.BatchRequestHandler
import com.garvivel.account.login.ProfilesRequest
import com.garvivel.admin.sync.model.HostRecord
import com.garvivel.admin.sync.model.toSystemUser
import com.garvivel.app.profile.SyncManager
import com.garvivel.core.api.Reader2
import com.garvivel.core.api.Responder
import com.garvivel.core.api.ResponseStatus
import com.garvivel.admin.sync.model.toCredentials
import com.garvivel.http.ProductInfo
import kotlinx.coroutines.runBlocking

class AdminSetup(
    internal val context: SyncManager,
    internal val dispatcher: AdminMessageHandler
) {

    companion object {
        fun setupStatus(v: AdminSetup, reply: Responder<ResponseStatus>) {
            // The license is read once, as the current value of the observed state, so a change
            // after this point is not in the reply.
            val license = v.context.database.observeLicense().value
            // When there is no pending upload, pending is null and pendingSession is sent as null.
            val pending = v.context.findPendingUpload()

            val info = ProductInfo(
                product = v.context.edition.name,
                version = v.context.edition.version,
                license = license,
                hasKids = v.context.hasProfiles(),
                pendingSession = pending?.identifier
            )

            reply.reply(ItemSerializer(info))
        }

        fun setupLogin(v: AdminSetup, reader: Reader2, reply: Responder<ResponseStatus>) {
            val credentials = reader.toCredentials()
            val handler = LoginStatusHandler(v, reply, credentials, v.context)
            // The handler holds the Responder and answers by itself. runBlocking keeps this thread
            // busy until that answer is done.
            runBlocking { handler.execute() }
        }

        fun setupGetProfiles(v: AdminSetup, reply: Responder<ResponseStatus>) {
            val request = ProfilesRequest(v.context, reply)
            runBlocking { request.execute() }
        }

        fun systemInfo(v: AdminSetup, reply: Responder<ResponseStatus>) {
            val result = ServiceStatusLambda(v)
            reply.reply(result)
        }

        fun setupCreateProfile(v: AdminSetup, reader: Reader2, reply: Responder<ResponseStatus>) {
            // The session is checked before the input list is read. On failure nothing is decoded
            // and only the error text is sent.
            if (!v.dispatcher.checkSession(true)) return reply.replyText(ResponseStatus.INVALID_PARAMETER, "authentication required")
            val list = reader.readList(ProfileSpecFunction)
            val handler = BatchRequestHandler(v.context, reply, list)
            runBlocking { handler.execute() }
        }

        fun setSessionMap(v: AdminSetup, reader: Reader2, reply: Responder<ResponseStatus>) {
            if (!v.dispatcher.checkSession(true)) return reply.replyText(ResponseStatus.INVALID_PARAMETER, "authentication required")
            val list = reader.readList(ProfileSpecPairFunction)
            // Requests are submitted before the reply, so the status reply comes after the
            // submission.
            v.context.submitRequests(list)
            reply.reply(AccountStatusAction(v))
        }

        fun setupResendActivationMail(v: AdminSetup, reader: Reader2, reply: Responder<ResponseStatus>) {
            val credentials = reader.toCredentials()
            val request = ResendRequest(credentials, reply, v.context)
            runBlocking { request.execute() }
        }

        fun getUserIcon(v: AdminSetup, reader: Reader2, reply: Responder<ResponseStatus>) {
            // StatusReply only holds the user; the icon bytes are read later, when the responder
            // invokes it.
            val systemUser = reader.toSystemUser()
            val result = StatusReply(systemUser)
            reply.reply(result)
        }
    }
}
