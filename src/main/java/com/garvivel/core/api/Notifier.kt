package com.garvivel.core.api

import com.garvivel.server.CoreLogger
import java.io.IOException

/**
 * A specialized dispatcher that coordinates unidirectional asynchronous notifications
 * alongside standard requests.
 */
abstract class Notifier protected constructor() :
    Dispatcher<MessageType, ResponseStatus>(MessageType::class.java, ResponseStatus::class.java, true) {

    /**
     * Receives every message type except NOTIFICATION. The responder may be null.
     */
    protected abstract fun onRequest(
        type: MessageType,
        subtype: Int,
        reader: Reader2?,
        responder: Responder<ResponseStatus>?
    )

    protected abstract fun onNotification(notify: NotificationType)

    /**
     * Sends a notification of the given type.
     */
    fun sendNotification(notify: NotificationType, body: ((Writer2) -> Unit)? = null) {
        // The notification ordinal travels as the subtype, so it must be below 256. With no
        // response callback, nothing is registered or awaited.
        super.send(
            type = MessageType.NOTIFICATION,
            subtype = EnumCodec.toOrdinal(notify),
            body = body,
            onResponse = null,
            onComplete = null
        )
    }

    /**
     * Dispatches an incoming packet, routing notifications directly to
     * [onNotification] and standard traffic to [onRequest].
     */
    final override fun dispatch(
        type: MessageType,
        subtype: Int,
        reader: Reader2?,
        responder: Responder<ResponseStatus>?
    ) {
        if (type == MessageType.NOTIFICATION) {
            // Notifications are expected to arrive without a responder.
            assert(responder == null)
            try {
                // Decoding by ordinal requires both ends to share the same NotificationType order.
                onNotification(EnumCodec.fromOrdinal(subtype, NotificationType::class.java))
            } catch (e: IOException) {
                CoreLogger.log.error("Notification handling exception", e)
            }
        } else {
            onRequest(type, subtype, reader, responder)
        }
    }
}
