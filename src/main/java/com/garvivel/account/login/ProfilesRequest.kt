/*
 * Fetches the account's profile list with a GET to "profiles", authorized by the stored auth
 * token, and replies OK with each profile written through the profile writer.
 */
package com.garvivel.account.login

import com.garvivel.http.request.ApiRequest
import com.garvivel.http.ServiceResult
import com.garvivel.app.profile.SyncManager
import com.garvivel.core.api.Writer2 as BodyWriter
import com.garvivel.core.api.Responder
import com.garvivel.core.api.ResponseStatus
import com.garvivel.admin.sync.model.profile
import com.garvivel.model2.ProfileParser
import java.io.IOException

class ProfilesRequest(ctxt: SyncManager, handler: Responder<ResponseStatus>) :
    RestHandler(ctxt, handler) {

    override fun buildRequest(): ApiRequest {
        val request = ApiRequest.createGet("profiles")
        request.setHeader("X-Software-Token", context.database.authToken)
        return request
    }

    override suspend fun handle(result: ServiceResult) {
        // An empty body throws IOException out of handle; unlike login, nothing here turns it into
        // an error reply.
        val input = result.toReader() ?: throw IOException("empty response body")
        val profiles = ProfileParser.parseProfiles(input)
        replyOk { writeList(profiles, BodyWriter::profile) }
    }
}
