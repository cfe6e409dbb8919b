package com.garvivel.admin.handlers

import com.garvivel.core.api.Responder

/**
 * Binds an AdminSetup so setupGetProfiles fits a (Responder) -> Unit.
 */
internal class GetProfilesRequestAdapter(
    private val setup: AdminSetup,
) : (Responder) -> Unit {

    override fun invoke(reply: Responder) = AdminSetup.setupGetProfiles(setup, reply)
}
