/*
 * Holds one client connection together with the role and name set by the handshake and the pending
 * handshake timeout. The dispatcher property reads and writes the connection's listener directly,
 * so swapping it changes who handles the next request.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Connection
import com.garvivel.core.api.Dispatcher
import com.garvivel.app.profile.ServiceLogger
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledFuture

internal class ClientSession(private val connection: Connection) : Closeable {
    var role: ClientRole? = null
    var sessionName: String? = null
    var timeoutTask: ScheduledFuture<*>? = null

    /**
     * Idempotent: cancel(false) does not interrupt a close that is already running.
     */
    fun cancelTimeout() {
        if (null != timeoutTask) {
            timeoutTask!!.cancel(false)
            timeoutTask = null
        }
    }

    /**
     * Calls onClose on whatever listener is current; only IOException is caught and logged, and
     * when there is no listener nothing happens.
     */
    fun dispatchClose() {
        try {
            val dispatcher = connection.listener ?: return
            dispatcher.onClose()
        } catch (e: IOException) {
            ServiceLogger.log.warn("dispatch close error")
        }
    }

    fun startOn(pool: ExecutorService) {
        connection.serve(pool)
    }

    var dispatcher: Dispatcher<*, *>?
        get() {
            return connection.listener
        }
        set(dispatcher) {
            connection.listener = dispatcher
        }

    override fun close() {
        connection.close()
    }
}
