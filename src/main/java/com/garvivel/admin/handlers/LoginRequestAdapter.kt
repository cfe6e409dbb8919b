package com.garvivel.admin.handlers

import com.garvivel.core.api.Reader2
import com.garvivel.core.api.Responder

/**
 * Binds an AdminSetup so setupLogin fits a (Reader2, Responder) -> Unit.
 */
internal class LoginRequestAdapter(
    private val setup: AdminSetup,
) : (Reader2, Responder) -> Unit {

    override fun invoke(reader: Reader2, reply: Responder) =
        AdminSetup.setupLogin(setup, reader, reply)
}
