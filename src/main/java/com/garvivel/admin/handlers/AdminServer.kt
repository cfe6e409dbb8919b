/*
 * Accepts socket connections, wraps each in a ClientSession and serves it on a worker until the
 * connection ends. A new session starts with a SessionHandler that only understands the SESSION
 * handshake, and a scheduled task closes it if no request arrives within 5 seconds. The handshake
 * sets the role and name, refuses duplicates, and swaps in an AdminMessageHandler or UserSession
 * dispatcher. Live sessions sit in a concurrent set so that close() and the duplicate check can
 * walk it while workers add and remove entries.
 */
package com.garvivel.admin.handlers

import com.google.common.collect.Sets
import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.garvivel.core.api.Connection
import com.garvivel.core.api.NotificationType
import com.garvivel.core.api.Reader2
import com.garvivel.core.api.Responder
import com.garvivel.core.api.ResponseStatus
import com.garvivel.app.profile.ServiceLogger
import com.garvivel.app.profile.SyncManager
import com.garvivel.b.c.notify.UserSession
import java.io.Closeable
import java.io.IOException
import java.nio.channels.SocketChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class AdminServer(private val context: SyncManager) : Closeable {
    /**
     * Cached pool that gives each served connection a thread; the same pool is also handed to each
     * connection's serve call, and its non-daemon threads keep the JVM running until shutdown.
     */
    private val workers: ExecutorService = Executors.newCachedThreadPool(ThreadFactoryBuilder()
            .setDaemon(false).setNameFormat("adm-cnt-%d").build())

    private val timeoutScheduler = Executors.newSingleThreadScheduledExecutor(ThreadFactoryBuilder()
            .setDaemon(false).setNameFormat("adm-timeout-%d").build())

    private val connections: MutableSet<ClientSession> = Sets.newConcurrentHashSet()

    fun accept(socket: SocketChannel) {
        val session = ClientSession(Connection(socket))
        session.dispatcher = SessionHandler(this, session)
        connections.add(session)
        // Handshake deadline: cancelled by SessionHandler on the first request or by serveSession
        // on exit, and if it fires first the connection is closed.
        session.timeoutTask = timeoutScheduler.schedule(Runnable { closeSession(session) }, 5, TimeUnit.SECONDS)
        workers.execute { serveSession(session, this) }
    }

    companion object {
        private fun closeSession(cnt: ClientSession) {
            cnt.close()
        }

        /**
         * Runs on a worker for the life of the connection; whether serving returns or throws, the
         * close hook runs, the dispatcher is cleared, the session leaves the set and the timeout
         * is cancelled, in that order.
         */
        private fun serveSession(cnt: ClientSession, server: AdminServer) {
            try {
                cnt.startOn(server.workers)
                ServiceLogger.log.info("{} connection closed", cnt.role)
            } catch (e: Exception) {
                ServiceLogger.log.warn("{} connection lost", cnt.role, e)
            }
            cnt.dispatchClose()
            cnt.dispatcher = null
            server.connections.remove(cnt)
            cnt.cancelTimeout()
        }

        /**
         * Handshake: action 0 means admin and 1 means agent, while any other value closes the
         * session without a reply; a null reply throws before anything is read.
         */
        internal fun handleSessionRequest(server: AdminServer, session: ClientSession, type: Int, reader: Reader2?,
                                          reply: Responder<ResponseStatus>?) {
            if (null == reply) {
                throw IOException("session request must support reply")
            }
            when (type) {
                0 -> session.role = ClientRole.ADMIN
                1 -> session.role = ClientRole.AGENT
                else -> {
                    session.close()
                    return
                }
            }
            // A missing body throws, and an empty name closes the session with no reply.
            session.sessionName = reader?.readString() ?: throw IOException("missing required body")
            if (session.sessionName.isNullOrEmpty()) {
                session.close()
                return
            }
            // check if there is a session already running
            val conn = server.connections.firstOrNull {
                it != session
                        && (session.sessionName == it.sessionName)
                        && session.role == it.role
            }
            if (null != conn) {
                // The refused session gets SESSION_ALREADY_EXIST, and the existing admin console,
                // not the new one, is told to reopen; the cast holds because admin sessions get an
                // AdminMessageHandler dispatcher below.
                reply.replyStatus(ResponseStatus.SESSION_ALREADY_EXIST, null,
                        RefusedSessionCloser(session))
                // ask the existing console to reopen
                if (conn.role == ClientRole.ADMIN) {
                    (conn.dispatcher as AdminMessageHandler)
                            .sendNotification(NotificationType.CONSOLE_REOPEN, null)
                }
            } else {
                // Replacing the dispatcher sends every later request on this connection to the
                // role's handler instead of SessionHandler.
                reply.replyStatus(ResponseStatus.OK)
                if (session.role == ClientRole.ADMIN) {
                    ServiceLogger.log.info("[{}] admin connection ok", session.sessionName)
                    session.dispatcher = AdminMessageHandler(server.context)
                } else {
                    assert(session.role == ClientRole.AGENT)
                    ServiceLogger.log.info("[{}] agent connection ok", session.sessionName)
                    session.dispatcher = UserSession(server.context, session.sessionName!!)
                }
            }
        }
    }

    /**
     * Closes each session in place without waiting for its worker thread, and shuts down both
     * executors without awaiting termination.
     */
    override fun close() {
        for (cnt in connections) {
            // run the close hook, then empty the dispatcher before closing
            cnt.dispatchClose()
            cnt.dispatcher = null
            cnt.cancelTimeout()
            cnt.close()
        }
        connections.clear()
        // shut down scheduler
        timeoutScheduler.shutdown()

        workers.shutdown()
    }

}
