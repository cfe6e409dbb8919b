/*
 * A no-argument callback, the shape of Connection.sendMessage's cb, that closes one session.
 */
package com.garvivel.admin.handlers

/**
 * Runs once a refusal is written: it closes the refused session.
 */
internal class RefusedSessionCloser(private val session: ClientSession) : () -> Unit {
    override fun invoke() = session.close()
}
