/*
 * A pipeline handler that attaches a fresh `FilterContext` to each exchange when the request
 * starts and clears it when the request is done. It also turns a `ProfileMigrator` message into a
 * response. CONNECT requests get a bare 403 and have the connection closed. Other requests get the
 * message's page from the default-locale bundle, or a bare 403 when no page is found.
 * `respondWithStatus` maps any status to an "error.network" message and always closes the
 * connection.
 */
package com.garvivel.app.restriction

import com.garvivel.app.profile.ProfileMigrator
import com.garvivel.app.profile.ServiceLogger
import com.garvivel.app.profile.SyncManager
import com.garvivel.proxy.xol.XolListLoader
import com.garvivel.server.http.HttpExchange
import com.garvivel.server.http.HttpPipelineHandler
import com.garvivel.server.http.HttpUtils
import io.netty.channel.Channel
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpResponseStatus
import kotlin.jvm.JvmOverloads

class RequestFilterHandler(_ctxt: SyncManager, _library: XolListLoader) : HttpPipelineHandler() {
    private val serverContext = _ctxt
    private val library = _library

    override fun onRequestStart(request: HttpExchange) {
        ServiceLogger.log.trace("Start processing request: {} {}", request.request.method(), request.uri)
        super.onRequestStart(request)
        // Built with this handler's `SyncManager` and loader after the superclass has run its
        // start logic.
        request.setFilterContext(FilterContext(request, serverContext, library))
    }

    override fun onRequestDone(request: HttpExchange) {
        ServiceLogger.log.trace("End processing request: {} {}", request.request.method(), request.uri)
        super.onRequestDone(request)
        // Cleared only after the superclass has finished its own done handling.
        request.clearFilterContext()
    }

    @JvmOverloads
    fun sendResponse(channel: Channel, context: HttpExchange, message: ProfileMigrator, connectionClosed: Boolean = context.isConnect) {
        var finalConnectionClosed = connectionClosed
        val request = context.request

        val response: FullHttpResponse
        // For CONNECT the connection is always closed, whatever `connectionClosed` was.
        if (context.isConnect) {
            message.tag
            response = HttpUtils.newResponse(request.protocolVersion(), HttpResponseStatus.FORBIDDEN)
            finalConnectionClosed = true
        } else {
            val bundle = HttpProxyServer.getBundle(HttpExchange.getDefaultLocale())
            // When the message's page is missing, `page` is null and the elvis falls back to a
            // bare 403.
            val page = bundle.findPage(message.page)
            response = page?.toHttpResponse(request.protocolVersion(), context.uri)
                ?: HttpUtils.newResponse(request.protocolVersion(), HttpResponseStatus.FORBIDDEN)
        }
        respond(channel, request, response, finalConnectionClosed)
    }

    override fun respondWithStatus(channel: Channel, context: HttpExchange, status: HttpResponseStatus) {
        // Only BAD_GATEWAY adds the host to the message text, and it requires a non-null host. The
        // status itself is not put on the response, because `sendResponse` decides the response
        // and the connection is always closed.
        val message: ProfileMigrator = when {
            status === HttpResponseStatus.BAD_GATEWAY -> {
                val host = context.host!!
                ProfileMigrator("error.network", "Host not found: $host")
            }
            else -> ProfileMigrator("error.network")
        }
        sendResponse(channel, context, message, true)
    }
}
