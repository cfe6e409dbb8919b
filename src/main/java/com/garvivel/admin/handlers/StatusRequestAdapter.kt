/*
 * Adapts the status call to a function that forwards its Responder to AdminSetup.setupStatus.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Responder
import com.garvivel.core.api.ResponseStatus

internal class StatusRequestAdapter(
    private val setup: AdminSetup,
) : (Responder<ResponseStatus>) -> Unit {

    override fun invoke(reply: Responder<ResponseStatus>) = AdminSetup.setupStatus(setup, reply)
}
