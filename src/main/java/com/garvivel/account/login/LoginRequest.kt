/*
 * Signs a user in: buildRequest sends the credentials and host details as a license request, and
 * handle passes the reply to parseResponse, which reads the auth token, license, profiles and
 * first-install flag. Only when the response holds both a token and a license does it store a
 * hashed password, the token and the license in the context database and reply OK with an
 * AccountInfo; read failures become an INTERNAL_ERROR reply.
 */
package com.garvivel.account.login

import com.garvivel.clock.DeviceType
import com.garvivel.clock.HashAlgorithm
import com.garvivel.clock.PasswordHasher
import com.garvivel.http.request.ApiRequest
import com.garvivel.http.ServiceResult
import com.garvivel.app.profile.SyncManager
import com.garvivel.app.exclusions.PlatformService
import com.garvivel.core.api.Responder
import com.garvivel.core.api.ResponseStatus
import com.garvivel.admin.sync.model.AccountInfo
import com.garvivel.admin.sync.model.Credentials
import com.garvivel.admin.sync.model.HostRecord
import com.garvivel.admin.sync.model.License
import com.garvivel.model2.ProfileParser
import com.garvivel.model2.ProfileRequests
import com.garvivel.model2.ProfileSummary
import com.google.gson.stream.JsonToken
import com.garvivel.admin.sync.model.accountInfo
import com.garvivel.database.DatabaseUtil.Companion.readNullableString
import java.io.IOException
import java.util.UUID

open class LoginRequest(
    ctxt: SyncManager,
    handler: Responder<ResponseStatus>,
    _request: Credentials
) : RestHandler(ctxt, handler) {

    private val request: Credentials = _request

    override fun buildRequest(): ApiRequest {
        val username = request.email
        val password = request.password
        // Without a host identifier, a new random UUID is made on every build, so that value
        // differs between login attempts.
        val ident = PlatformService.instance.hostIdentifier ?: UUID.randomUUID().toString()
        val key = PlatformService.instance.hostName
        return ProfileRequests.createLicenseRequest(
            username, password,
            context.edition.name,
            context.edition.version.toString(),
            ident,
            key,
            DeviceType.COMPUTER,
            null, request.locale, null, 0
        )
    }

    override suspend fun handle(result: ServiceResult) = parseResponse(this, result)

    companion object {

        private fun parseResponse(
            handler: LoginRequest,
            response: ServiceResult
        ) {
            try {
                val input = response.toReader() ?: throw IOException("empty response body")
                var license: License? = null
                var authToken: String? = null
                var firstInstall: Boolean? = null
                var profiles: List<ProfileSummary>? = null
                // Keys are removed as they are seen, and a leftover key means that field never
                // appeared. A key present with a null value passes this check, which is why the
                // null and empty test follows the loop.
                val requiredKeys = hashSetOf("auth_token", "license")
                input.beginObject()
                while (input.hasNext()) {
                    val name = input.nextName()
                    requiredKeys.remove(name)
                    when (name) {
                        "auth_token" -> authToken = input.readNullableString()
                        "license" -> license = LicenseStatus.parseLicense(input, handler.request.email)
                        "profiles" -> profiles = ProfileParser.parseProfiles(input)
                        "nps" -> input.skipValue()
                        "first_install" -> firstInstall =
                            if (input.peek() == JsonToken.NULL) {
                                // first_install may be an explicit JSON null, which is consumed
                                // and kept as null.
                                input.nextNull()
                                null
                            } else {
                                input.nextBoolean()
                            }
                        else -> input.skipValue()
                    }
                }
                input.endObject()
                if (requiredKeys.isNotEmpty()) throw IOException("missing required properties: $requiredKeys")
                if (license == null || authToken.isNullOrEmpty())
                    throw IOException("Missing required field in response")

                // Storage happens only after every check passes, so a rejected response leaves the
                // saved password, token and license unchanged.
                handler.context.database.apply {
                    // The password kept locally is a BCRYPT hash of the one the user entered, not
                    // the plain text.
                    setPassword(PasswordHasher.hashPassword(HashAlgorithm.BCRYPT, handler.request.password, 0, 0))
                    setAuthToken(authToken)
                    saveLicense(license)
                }
                // Missing profiles give an empty list, and a missing or null first_install gives
                // false.
                val account = AccountInfo(license, firstInstall ?: false, profiles ?: emptyList())
                handler.replyOk { accountInfo(account) }
            } catch (e: IOException) {
                handler.reply(ResponseStatus.INTERNAL_ERROR, e.message)
            }
        }

    }

}
