package com.garvivel.admin.handlers

import com.garvivel.core.api.Responder

/**
 * Binds an AdminSetup so setupStatus fits a plain (Responder) -> Unit.
 */
internal class StatusRequestAdapter(
    private val setup: AdminSetup,
) : (Responder) -> Unit {

    override fun invoke(reply: Responder) = AdminSetup.setupStatus(setup, reply)
}
