/*
 * Adapts the profile-listing call to a one-argument function that forwards its Responder to
 * AdminSetup.setupGetProfiles.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Responder
import com.garvivel.core.api.ResponseStatus

internal class GetProfilesRequestAdapter(
    private val setup: AdminSetup,
) : (Responder<ResponseStatus>) -> Unit {

    override fun invoke(reply: Responder<ResponseStatus>) = AdminSetup.setupGetProfiles(setup, reply)
}
