package com.garvivel.account.login

import com.garvivel.core.api.Responder
import com.garvivel.core.api.ResponseStatus
import com.garvivel.app.profile.SyncManager
import com.garvivel.http.request.ApiRequest
import com.garvivel.http.request.RequestException
import com.garvivel.http.ServiceResult
import com.garvivel.data.model.WebFilterMode
import com.garvivel.data.model.Settings
import com.garvivel.model2.ChildProfile
import com.garvivel.model2.LabeledItem
import com.garvivel.model2.ProfileRequests
import com.garvivel.model2.ReferenceProfile
import com.garvivel.model2.SharedProfile
import java.io.IOException
import kotlinx.coroutines.flow.firstOrNull

class BatchRequestHandler(
    ctxt: SyncManager,
    handler: Responder<ResponseStatus>,
    _request: List<LabeledItem>,
) : RestHandler(ctxt, handler) {
    private val requests: List<LabeledItem> = _request

    override fun buildRequest(): ApiRequest {
        val token = context.database.authToken

        // With no stored identifier, a placeholder GET is built instead of a profiles request.
        return if (token.isNullOrEmpty()) ApiRequest.createGet("invalid")
        else ProfileRequests.createProfilesRequest(token, requests)
    }

    override suspend fun handle(result: ServiceResult) {
        // Profiles are set up before super replies OK, so an exception here produces
        // INTERNAL_ERROR instead of OK.
        sendRequests(result)
        super.handle(result)
    }

    private suspend fun sendRequests(result: ServiceResult) {
        // The body is needed only when a reference profile was requested. A null body then fails
        // the request.
        if (requests.any { it is ReferenceProfile }) {
            try {
                context.loadProfiles(result.content ?: throw RequestException("illegal empty body"))
            } catch (e: IOException) {
                throw RequestException(e)
            }
        }

        requests.filter { it !is ReferenceProfile }
            .forEach {
                // An existing profile with this label is left as is. Only a missing one is created
                // and switched to Teenager filter mode.
                context.watchProfile(it.label)
                    .firstOrNull()
                    ?: context.findProfile(Settings(it.label) {
                        configureSecondary {
                            // Item kinds other than these two get settings carrying only the
                            // label.
                            when (it) {
                                is SharedProfile -> {
                                    name = it.name
                                    locale = it.locale
                                    timezone = it.tz
                                }
                                is ChildProfile -> {
                                    name = it.name
                                    gender = it.gender
                                    birthDate = it.birthDate
                                    locale = it.locale
                                    timezone = it.tz
                                }
                            }
                        }
                    }).settings?.webFilter?.edit()
                        ?.apply { withFilterMode(WebFilterMode.Teenager) }
                        ?.commit(true)
            }
        // Runs once, after every item has been processed.
        context.resync(true)
    }
}
