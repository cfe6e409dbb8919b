package com.garvivel.core.api

import com.garvivel.server.CoreLogger
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * The base class responsible for routing packets between incoming requests and
 * pending asynchronous response callbacks.
 */
abstract class Dispatcher<T : Enum<T>, S : Enum<S>> protected constructor(
    _t: Class<T>,
    _s: Class<S>,
    private val chunked: Boolean
) {
    /**
     * Used to map received ordinals back to enum constants.
     */
    private val typeClass: Class<T> = _t
    private val statusClass: Class<S> = _s

    // Response callbacks of sent requests, keyed by request ID
    private val pendingResponses = ConcurrentHashMap<Int, (S, Reader2?) -> Boolean>()

    // Connection used to send messages; set through setConnection
    private var connection: Connection? = null

    /**
     * Handles an incoming request.
     */
    abstract fun dispatch(
        type: T,
        subtype: Int,
        reader: Reader2?,
        responder: Responder<S>?
    )

    /**
     * Associates a connection with this dispatcher.
     */
    open fun setConnection(connection: Connection?) {
        // The connection may change only while no response callbacks are pending, since they are
        // keyed by request ID.
        assert(this.pendingResponses.isEmpty())
        this.connection = connection
    }

    /**
     * Handles an incoming message: positive IDs are requests, all others are responses.
     */
    fun onPacket(
        id: Int,
        flags: Flags,
        header: Int,
        reader: Reader2?
    ) {
        if (id > 0) {
            // ID > 0 indicates a regular request packet
            val type = EnumCodec.fromOrdinal(header shr Short.SIZE_BITS, typeClass)
            // Type sits in bits 16 and up, subtype in bits 8–15. Header 0x00030500 gives type
            // ordinal 3 and subtype 5.
            val subtype = (header shr Byte.SIZE_BITS).and(0xFF)
            try {
                // Handlers must accept a null responder when the no-reply flag is set.
                val responder: Responder<S>? = if (!flags.isNoReply) {
                    // Throws if a request arrives before a connection is set.
                    Responder(connection!!, id, chunked)
                } else {
                    null
                }
                dispatch(type, subtype, reader, responder)
            } catch (e: IOException) {
                CoreLogger.log.error("Request handler failed with error", e)
            }
        } else {
            // ID <= 0 indicates a response to a request sent from here
            val status = EnumCodec.fromOrdinal(header shr Byte.SIZE_BITS, statusClass)
            // Removed before the call, so a callback runs once unless it is put back. Responses to
            // unknown IDs are ignored.
            val callback = pendingResponses.remove(-id)

            if (callback != null) {
                try {
                    // Returning false keeps the callback only for status ordinal 0. Otherwise the
                    // IllegalStateException propagates past the IOException handler.
                    if (!callback(status, reader)) {
                        // The callback requested to stay registered for follow-up data chunks
                        if (status.ordinal == 0) {
                            pendingResponses[-id] = callback
                        } else {
                            throw IllegalStateException("Cannot request more data on error response")
                        }
                    }
                } catch (e: IOException) {
                    CoreLogger.log.error("Response handler failed with error", e)
                }
            }
        }
    }

    /**
     * Sends a request; [onResponse], when given, receives the responses.
     */
    @JvmName("send0")
    fun send(
        type: T,
        subtype: Int,
        body: ((Writer2) -> Unit)?,
        onResponse: ((S, Reader2?) -> Boolean)?,
        onComplete: (() -> Unit)? = null
    ) {
        // With no connection the request is dropped, and onComplete is never called.
        val conn = connection ?: return

        val requestId = conn.nextId()

        if (onResponse != null) {
            // Registered before sending, so an early response still finds its callback.
            pendingResponses[requestId] = onResponse
        }

        // Larger values would spill into neighbouring header bits. These checks run only with
        // assertions enabled.
        assert(type.ordinal < (1 shl Short.SIZE_BITS))
        assert(subtype < (1 shl Byte.SIZE_BITS))

        val eo = EnumCodec.toOrdinal(type)
        // Type 3 and subtype 5 give 0x00030500. The low byte stays zero.
        val header = (eo shl Short.SIZE_BITS) or (subtype shl Byte.SIZE_BITS)

        val noReply = onResponse == null
        connection!!.sendMessage(requestId, header, chunked, noReply, body, onComplete)
    }

    /**
     * Hook for subclasses, run when the connection closes; does nothing by default.
     */
    open fun onClose() {}
}
