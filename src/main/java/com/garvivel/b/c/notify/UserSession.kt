/*
 * One live user session: on creation it stores itself in the shared session map under the
 * lowercased user name, and onClose takes it out again. Three coroutines in its own scope follow
 * the user's profile, the service state and whether a connection is attached, and hand their
 * values to collectors that push notifications to the client. Incoming requests go through a
 * RequestDispatcher with a single MANAGEMENT handler. The companion functions are what those
 * collectors and handlers call back into: they set the filter mode, send notifications, write
 * proxy addresses and check the password before the service state changes.
 */
package com.garvivel.b.c.notify

import com.garvivel.core.api.Connection
import com.garvivel.core.api.Dispatcher
import com.garvivel.core.api.EnumCodec
import com.garvivel.core.api.MessageType
import com.garvivel.core.api.NotificationType
import com.garvivel.core.api.Reader2
import com.garvivel.core.api.Responder
import com.garvivel.core.api.ResponseStatus
import com.garvivel.core.api.Writer2
import com.garvivel.app.profile.ExpiringValue
import com.garvivel.app.profile.SyncManager
import com.garvivel.admin.handlers.RequestDispatcher
import com.garvivel.kill.KillReason
import com.garvivel.clock.PasswordHasher
import com.garvivel.data.model.WebFilterMode
import com.garvivel.data.model.WebFilterChange
import java.util.Locale
import kotlin.coroutines.suspendCoroutine
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

class UserSession(
    _ctxt: SyncManager,
    _user: String
) : Dispatcher<MessageType, ResponseStatus>(MessageType::class.java, ResponseStatus::class.java,false) {
    private val context = _ctxt
    private val user = _user
    private val handlers =
        RequestDispatcher<MessageType, ResponseStatus>(ResponseStatus.INTERNAL_ERROR, ResponseStatus.NOT_SUPPORTED)
    /**
     * SupervisorJob keeps one failing collector from cancelling the other two; onClose cancels the
     * whole scope, which stops all three.
     */
    private val scope = CoroutineScope(context.dispatcher + SupervisorJob())
    /**
     * Stays false until setConnection gets a non-null connection, so the combined flows below see
     * whether a client is attached.
     */
    private val connectedFlow = MutableStateFlow<Boolean>(false)
    /**
     * Falls back to Disabled when the profile, its settings or its web filter is null.
     */
    private val proxyStateFlow = MutableStateFlow(WebFilterMode.Disabled)

    init {
        scope.launch {
            context.watchUser(user)
                .onEach { profile ->
                    proxyStateFlow.value = profile?.settings?.webFilter?.filterMode
                        ?: WebFilterMode.Disabled
                }
                .transformLatest { profile ->
                    emitAll(profile?.updates ?: emptyFlow())
                }
                .collect(UpdatesCollector(this@UserSession))
        }
        scope.launch {
            // Emits a new pair whenever either side changes, once both flows have produced a
            // value.
            connectedFlow.combine(
                context.getState()
            ) { connected, expiringValue ->
                connected to expiringValue
            }.collect(ServiceStateCollector(this@UserSession))
        }
        scope.launch {
            combine(connectedFlow, proxyStateFlow) { connected, status ->
                connected to status
            }.collect(StatusCollector(this@UserSession))
        }
        // Command 0 of MANAGEMENT is the only request registered on this session's dispatcher.
        handlers.register(MessageType.MANAGEMENT,
            0,
            ServiceStateUpdater(this))
        // The key must be lowercased the same way as in onClose, or the removal there misses this
        // entry.
        context.sessions[user.lowercase(Locale.getDefault())] = this
    }

    override fun setConnection(connection: Connection?) {
        super.setConnection(connection)
        // Each change of this flag goes through both combined flows started in init.
        connectedFlow.value = connection != null
    }

    override fun onClose() {
        // The map entry is removed before the scope is cancelled, so a lookup by user name stops
        // finding this session first.
        context.sessions.remove(user.lowercase(Locale.getDefault()))
        scope.cancel()
        super.onClose()
    }

    override fun dispatch(
        type: MessageType,
        command: Int,
        reader: Reader2?,
        writer: Responder<ResponseStatus>?
    ) {
        handlers.dispatch(type, command, reader, writer)
    }

    fun killApplication(
        user: String,
        appId: String,
        appname: String,
        reason: KillReason
    ) {
        // Matched without case, like the lowercased map key; a kill meant for another user is
        // dropped without a notification.
        if (this.user.equals(user, ignoreCase = true)) {
            sendNotification(
                NotificationType.APPLICATION_KILLED,
                ApplicationStateNotifier(appId, appname, reason)
            )
        }
    }

    /**
     * The caller stays suspended until ResumeContinuation resumes the continuation given to send;
     * if that never happens, this call never returns.
     */
    suspend fun awaitProxyConfiguration() = suspendCoroutine<Unit> { continuation ->
        send(
            MessageType.NOTIFICATION,
            EnumCodec.toOrdinal(NotificationType.PROXY_CONFIGURATION),
            DisabledNotifier(this@UserSession),
            null,
            ResumeContinuation(continuation)
        )
    }

    private fun sendNotification(
        kind: NotificationType,
        block: Writer2.() -> Unit
    ) {
        // The notification type's ordinal is sent as the command number, and the Writer2 block
        // writes the payload.
        send(
            MessageType.NOTIFICATION,
            EnumCodec.toOrdinal(kind),
            block,
            null
        )
    }

    companion object {
        fun applyStatus(session: UserSession, message: Writer2, status: WebFilterMode) {
            // Two host/port pairs, written empty when the proxy is disabled
            if (status != WebFilterMode.Disabled) {
                // The proxy is read from the database each time a message is written, so the
                // addresses are current when it is sent.
                val proxy = session.context.database.proxy
                message.writeString(proxy.host).writeInt(proxy.port)
                message.writeString(proxy.secondaryHost).writeInt(proxy.secondaryPort)
            } else {
                // Nil hosts and zero ports keep the same four-field layout as the enabled case.
                message.writeNil().writeInt(0)
                message.writeNil().writeInt(0)
            }
        }

        @JvmStatic
        fun updateStatuses(session: UserSession, list: List<*>) {
            // Only WebFilterChange items are used; with several in one list the last one wins, and
            // collectors may never see the ones before it.
            list.filterIsInstance<WebFilterChange>().forEach {
                session.proxyStateFlow.value = it.new.filterMode
            }
        }

        @JvmStatic
        fun updateServiceState(session: UserSession, state: ExpiringValue) {
            session.sendNotification(
                NotificationType.SERVICE_STATE,
                ServiceStateNotifier(state)
            )
        }

        @JvmStatic
        fun updateProxyState(session: UserSession, status: WebFilterMode) {
            session.sendNotification(
                NotificationType.PROXY_CONFIGURATION,
                StatusNotifier(session, status)
            )
        }

        fun unlock(
            session: UserSession,
            reader: Reader2,
            responder: Responder<ResponseStatus>
        ) {
            // Fields must be read in the order the client writes them: password, boolean, then the
            // duration as a long.
            val password = reader.readString()
            // Then whether the filtering is enabled, and for how long a disabling lasts (0: for
            // good).
            val permanent = reader.readBoolean()
            // The long counts milliseconds, so 60000 gives a duration of one minute.
            val duration = reader.readLong().milliseconds
            // On a wrong password the state is left as it was, and the caller gets
            // INVALID_PARAMETER with a text message.
            if (PasswordHasher.verifyPassword(password, session.context.database.getPassword())) {
                session.context.updateState(ExpiringValue(permanent, duration))
                // A null reply acknowledges success without a payload.
                responder.reply(null)
            } else {
                responder.replyText(ResponseStatus.INVALID_PARAMETER, "invalid password")
            }
        }
    }
}
