/*
 * Adapts the login call to a two-argument function that passes the Reader2 and Responder to
 * AdminSetup.setupLogin with the stored setup.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Reader2
import com.garvivel.core.api.Responder
import com.garvivel.core.api.ResponseStatus

internal class LoginRequestAdapter(
    private val setup: AdminSetup,
) : (Reader2, Responder<ResponseStatus>) -> Unit {

    override fun invoke(reader: Reader2, reply: Responder<ResponseStatus>) =
        AdminSetup.setupLogin(setup, reader, reply)
}
