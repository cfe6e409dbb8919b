/*
 * Routes admin protocol requests to handler objects that are registered in a RequestDispatcher
 * under a message type and an opcode. The dispatcher is built with two fallback statuses. The
 * handler keeps a nanoTime stamp as an idle-timeout session. Password auth and successful logins
 * refresh that stamp, and checkSession validates it. A lazily started coroutine turns sync-state
 * and session-flow emissions into resyncs. It starts once a non-null connection is set, and
 * onClose cancels it and then resyncs.
 */
package com.garvivel.admin.handlers

import com.garvivel.clock.PasswordHasher
import com.garvivel.core.api.Reader2 as BodyReader
import com.garvivel.core.api.Responder as RequestCallBack
import com.garvivel.core.api.Connection
import com.garvivel.core.api.MessageType
import com.garvivel.core.api.NotificationType
import com.garvivel.core.api.Notifier
import com.garvivel.core.api.ResponseStatus
import com.garvivel.app.profile.ServiceLogger
import com.garvivel.app.profile.SyncManager
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

class AdminMessageHandler(_ctxt: SyncManager) : Notifier() {
    internal val context: SyncManager = _ctxt
    /**
     * A value of zero or less means there is no session. checkSession clears the stamp back to
     * zero whenever it rejects it.
     */
    private var lastActivityNanos: Long = 0
    private val registry = RequestDispatcher<MessageType, ResponseStatus>(ResponseStatus.INTERNAL_ERROR, ResponseStatus.NOT_SUPPORTED)
    /**
     * This is set to null in onClose, so any later setConnection call finds no job to start.
     */
    private var job: Job? = null

    init {
        // This one AdminSetup instance is shared by every SETUP endpoint registered below.
        val setup = AdminSetup(context, this)

        // Setup endpoints
        registry.register(MessageType.SETUP, 0, StatusRequestAdapter(setup))
        registry.register(MessageType.SETUP, 1, LoginRequestAdapter(setup))
        registry.register(MessageType.SETUP, 2, GetProfilesRequestAdapter(setup))
        // Opcode 3 is skipped, so no SETUP handler is registered for it here.
        registry.register(MessageType.SETUP, 4, SystemInfoRef(setup))
        registry.register(MessageType.SETUP, 5, SetupCreateProfileRef(setup))
        registry.register(MessageType.SETUP, 6, SetSessionMapRef(setup))
        registry.register(MessageType.SETUP, 7, ResendActivationMailRef(setup))
        registry.register(MessageType.SETUP, 8, UserIconRef(setup))


        // Active profile endpoints
        val activeProfileService = ActiveProfileService(context, this)
        registry.register(MessageType.PROFILES, 0, ActiveProfileReference(activeProfileService))

        // Authentication endpoint
        registry.register(MessageType.AUTH, 0, AuthRequestRef(this))

        // Every sessionInfoFlow emission becomes a SYNC notification, which resyncs with false. The
        // collectors start with the connection, so their first notifications are not dropped.
        job = context.launch(start = CoroutineStart.LAZY) {
            // It is launched as a child of the outer job, so cancelling job in onClose also stops
            // the session collector.
            launch { SessionFlowCollector(this@AdminMessageHandler)(this) }
            // collect suspends for as long as the flow lives. Each emission calls
            // onNotification(SYNC), which resyncs with false.
            context.observeSyncState().collect {
                onNotification(NotificationType.SYNC)
            }
        }

        context.checkLicense()
        // This initial resync passes true and runs at construction, before any connection exists.
        context.resync(true)
    }

    override fun setConnection(connection: Connection?) {
        super.setConnection(connection)
        // A null connection leaves the job alone. On a job that has already started, start() does
        // nothing, so the collectors launch once.
        if (connection != null) job?.start()
    }

    override fun onRequest(type: MessageType, opcode: Int, reader: BodyReader?, responder: RequestCallBack<ResponseStatus>?) {
        registry.dispatch(type, opcode, reader, responder)
    }

    @Synchronized
    override fun onClose() {
        // With the collector stopped first, flow emissions no longer trigger resyncs after close.
        job?.cancel()
        job = null
        // This runs even when job was already null, so every close triggers a resync.
        context.resync(false)
    }

    /**
     * A session is valid only if the last activity falls within
     * SyncTimings.getSyncIntervalNanos(). A passing check moves the window forward. For example,
     * with a 10 s interval and a stamp at 100 s, a call at 105 s returns true and moves the stamp
     * to 105 s. A later call at 116 s sees 11 s > 10 s, so it returns false and clears the stamp.
     */
    fun checkSession(maxLogin: Boolean): Boolean {
        if (lastActivityNanos <= 0) {
            return false
        }
        val nanos = System.nanoTime()
        // A stamp ahead of the current clock reading is treated as invalid rather than as recent
        // activity.
        if (lastActivityNanos > nanos) {
            lastActivityNanos = 0
            return false
        } else if (nanos - lastActivityNanos > SyncTimings.getSyncIntervalNanos()) {
            lastActivityNanos = 0
            return false
        }
        lastActivityNanos = nanos
        return true
    }

    fun refreshSession(maxLogin: Boolean) {
        // This starts or renews the session that checkSession later validates.
        lastActivityNanos = System.nanoTime()
    }

    companion object {
        /**
         * Reads one password string and verifies it against the stored password from the database.
         * On a match it refreshes the session and replies with no body. On a mismatch it replies
         * INVALID_PARAMETER. An IOException while reading also gets INVALID_PARAMETER.
         */
        fun auth(handler: AdminMessageHandler, reader: BodyReader, responder: RequestCallBack<ResponseStatus>) {
            try {
                val password = reader.readString()
                if (PasswordHasher.verifyPassword(password, handler.context.database.getPassword())) {
                    handler.refreshSession(true)
                    responder.reply(null)
                } else {
                    responder.replyText(ResponseStatus.INVALID_PARAMETER, "Password does not match.")
                    return
                }
            } catch (e: IOException) {
                responder.replyText(ResponseStatus.INVALID_PARAMETER, "Empty password")
                return
            }
        }
    }

    /**
     * Only SYNC is acted on, and every other notification type is just logged as a warning.
     */
    override fun onNotification(n: NotificationType) {
        when (n) {
            NotificationType.SYNC -> context.resync(false)
            else -> ServiceLogger.log.warn("Unexpected notification: {}", n)
        }
    }


}
