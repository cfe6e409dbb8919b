package com.garvivel.admin.handlers

import com.garvivel.account.login.BatchRequestHandler
import com.garvivel.account.login.ProfilesRequest
import com.garvivel.admin.sync.model.HostRecord
import com.garvivel.admin.sync.model.toSystemUser
import com.garvivel.app.profile.SyncManager
import com.garvivel.core.api.Reader2
import com.garvivel.core.api.Responder
import com.garvivel.http.ProductInfo
import kotlinx.coroutines.runBlocking

/**
 * Thin holder for the sync manager and message handler; the companion functions take it explicitly
 * so adapters can bind one instance.
 */
class AdminSetup(
    private val context: SyncManager,
    private val dispatcher: AdminMessageHandler
) {

    companion object {
        fun setupStatus(v: AdminSetup, reply: Responder) {
            // Snapshot of the license at call time; later changes are not reflected in this reply.
            val license = v.context.database.licenseFlow.value
            val pending = v.context.findPendingUpload()

            val info = ProductInfo(
                product = v.context.edition.product,
                version = v.context.edition.version,
                license = license,
                hasKids = v.context.hasProfiles(),
                pendingSession = pending?.identifier
            )

            reply.reply(ItemSerializer(info))
        }

        fun setupLogin(v: AdminSetup, reader: Reader2, reply: Responder) {
            val credentials = HostRecord.credentialsFrom(reader)
            val handler = LoginStatusHandler(v, reply, credentials, v.context)
            // runBlocking holds the calling thread until the login handler's execute() completes.
            runBlocking { handler.execute() }
        }

        fun setupGetProfiles(v: AdminSetup, reply: Responder) {
            val request = ProfilesRequest(v.context, reply)
            runBlocking { request.execute() }
        }

        fun setupSessionCheck(v: AdminSetup, reply: Responder) {
            val result = ServiceStatusLambda(v)
            reply.reply(result)
        }

        fun setupBlockingRequest(v: AdminSetup, reader: Reader2, reply: Responder) {
            // The session is checked before the payload is read or any request is built.
            v.dispatcher.checkSession(true)
            val list = reader.readList(ProfileSpecFunction)
            val handler = BatchRequestHandler(v.context, reply, list)
            runBlocking { handler.execute() }
        }

        fun setupBlockingSend(v: AdminSetup, reader: Reader2, reply: Responder) {
            // Same session check as the blocking request, done before requests are submitted.
            v.dispatcher.checkSession(true)
            val list = reader.readList(ProfileSpecPairFunction)
            v.context.submitRequests(list)
            reply.reply(AccountStatusAction(v))
        }

        fun setupFetchRequest(v: AdminSetup, reader: Reader2, reply: Responder) {
            val credentials = HostRecord.credentialsFrom(reader)
            val request = ResendRequest(credentials, reply, v.context)
            runBlocking { request.execute() }
        }

        fun setupStatusReply(v: AdminSetup, reader: Reader2, reply: Responder) {
            val systemUser = reader.toSystemUser()
            val result = StatusReply(systemUser)
            reply.reply(result)
        }
    }
}
