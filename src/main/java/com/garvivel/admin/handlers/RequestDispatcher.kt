/*
 * Routes requests by type and action to handlers registered in advance, wrapping plain lambdas so
 * that bodyless and body-carrying handlers share one Node interface.
 */
package com.garvivel.admin.handlers

import com.garvivel.core.api.Responder
import com.garvivel.core.api.Reader2
import com.garvivel.app.profile.ServiceLogger
import java.util.HashMap

internal open class RequestDispatcher<T : Enum<T>, S : Enum<S>>(private val internalError: S,
                                                                private val notSupported: S) {

    private val handlers: MutableMap<RequestKey<T>, Node<T, S>> = HashMap()

    /**
     * Any exception from a handler, including the wrappers' IOExceptions for a missing body or
     * reply, becomes an internalError reply carrying its message; an unknown key with a null reply
     * is dropped without logging.
     */
    fun dispatch(type: T, action: Int, reader: Reader2?, reply: Responder<S>?) {

        val handler = handlers[RequestKey(type, action)]
        if (null != handler) {
            try {
                handler.handle(reader, reply)
            } catch (e: Exception) {
                ServiceLogger.log.error("Request handling exception", e)
                reply?.replyText(internalError, e.message)
            }
        } else if (null != reply) {
            ServiceLogger.log.error("Unsupported Request : {} / {}", type, action)
            reply.replyText(notSupported, "Unsupported Request : $type / $action")
        }
    }

    /**
     * Registering the same type and action again replaces the earlier handler; the overload chosen
     * by the lambda's arity decides whether a body is required.
     */
    fun register(type: T, action: Int, handler: (Responder<S>) -> Unit) {
        handlers[RequestKey(type, action)] = NoBodyRequestHandler(handler)
    }

    fun register(type: T, action: Int, handler: (Reader2, Responder<S>) -> Unit) {
        handlers[RequestKey(type, action)] = BodyRequestHandler(handler)
    }

}
