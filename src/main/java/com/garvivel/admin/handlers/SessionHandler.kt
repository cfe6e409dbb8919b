/*
 * First dispatcher of every new connection: any request cancels the handshake timeout, and then a
 * SESSION request goes to the server's handshake while any other message type closes the
 * connection.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.MessageType
import com.garvivel.core.api.NotificationType
import com.garvivel.core.api.Notifier
import com.garvivel.core.api.Reader2
import com.garvivel.core.api.Responder
import com.garvivel.core.api.ResponseStatus
import com.garvivel.app.profile.ServiceLogger

internal class SessionHandler(private val server: AdminServer,
                              private val session: ClientSession) : Notifier() {

    /**
     * Notifications are logged and otherwise ignored.
     */
    override fun onNotification(n: NotificationType) {
        ServiceLogger.log.warn("Unexpected notification: {}", n)
    }

    override fun onRequest(type: MessageType, action: Int, reader: Reader2?,
                           reply: Responder<ResponseStatus>?) {
        // The timer is cancelled before the type check, so a wrong message type ends the session
        // through the close below rather than through the timeout.
        session.cancelTimeout()
        if (type == MessageType.SESSION) {
            AdminServer.handleSessionRequest(server, session, action, reader, reply)
        } else {
            session.close()
        }
    }
}
