/*
 * channelRead starts a request when idle; while another is in flight, it queues the request and
 * everything after it. startRequest connects on the client's own event loop, so every handler here
 * runs on one thread. A normal request gets an HTTP codec and a ResponseRelay that copies the
 * reply back. A CONNECT gets a Relay on both channels once the 200 reply is written.
 */
package com.garvivel.server.proxy.base

import com.garvivel.clock.UriPorts
import com.garvivel.server.http.HttpPipelineHandler
import com.garvivel.server.http.HttpUtils
import com.garvivel.server.proxy.ConnectTarget
import com.garvivel.server.proxy.ProxyResult
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.HttpClientCodec
import io.netty.handler.codec.http.HttpContent
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObject
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.LastHttpContent
import io.netty.util.ReferenceCountUtil
import java.util.ArrayDeque

/**
 * The last handler of the proxy's pipeline: it forwards what the filters let through. A request is
 * sent to its host in origin form and the response goes back through the pipeline's response
 * handlers; a CONNECT opens a tunnel that carries bytes both ways. One request is forwarded at a
 * time; the ones that follow wait for its response. A host that cannot be reached gets the
 * pipeline's BAD_GATEWAY answer.
 */
open class ProxyRequestHandler : ChannelInboundHandlerAdapter() {

    /**
     * Set as soon as a connect starts, and cleared when the response ends or the connect fails;
     * non-null but inactive means still connecting.
     */
    private var upstream: Channel? = null
    private var busy = false
    /**
     * Requests, and every HTTP object after one, that arrive while another request is in flight,
     * kept in arrival order.
     */
    private val waiting = ArrayDeque<Any>()
    /**
     * Body parts of the current request that arrive before upstream is active; they are written
     * after the request once connected.
     */
    private val body = ArrayList<HttpContent>()

    /** where a request goes: the host and port of its address */
    open fun buildConnectTarget(ctx: ChannelHandlerContext, req: HttpRequest): ConnectTarget? {
        val uri = HttpPipelineHandler.get(ctx)?.current?.uri ?: return null
        val host = uri.host ?: return null
        return ConnectTarget(host, UriPorts.resolvePort(uri))
    }

    /** null to forward the request, or the refusal it gets */
    open fun checkConnectRequest(req: HttpRequest, target: ConnectTarget): ProxyResult? = null

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        // && binds tighter than ||: a new request queues while busy, and once anything is queued
        // every HTTP object queues too, so nothing overtakes a waiting request.
        if (busy && msg is HttpRequest || waiting.isNotEmpty() && msg is HttpObject) {
            waiting.add(msg)
            return
        }
        when (msg) {
            is HttpRequest -> startRequest(ctx, msg)
            is HttpContent -> {
                val up = upstream
                // Content goes straight up when connected, is buffered while connecting, and is
                // released when there is no upstream, as after a refused request.
                if (up != null && up.isActive) up.writeAndFlush(msg) else if (up != null) body.add(msg) else ReferenceCountUtil.release(msg)
            }
            else -> ReferenceCountUtil.release(msg)
        }
    }

    private fun startRequest(ctx: ChannelHandlerContext, request: HttpRequest) {
        val pipeline = HttpPipelineHandler.get(ctx)
        val exchange = pipeline.current
        val target = buildConnectTarget(ctx, request)
        val refusal = target?.let { checkConnectRequest(request, it) }
        if (target == null || refusal != null) {
            pipeline.respondWithStatus(ctx.channel(), exchange, refusal?.status ?: HttpResponseStatus.BAD_REQUEST)
            return
        }
        busy = true
        val connect = request.method() == HttpMethod.CONNECT
        val client = ctx.channel()
        val bootstrap = Bootstrap().group(client.eventLoop()).channel(NioSocketChannel::class.java)
            .handler(object : ChannelInitializer<Channel>() {
                override fun initChannel(ch: Channel) {
                    // A tunnel carries raw bytes, so only a normal request gets the HTTP codec.
                    if (!connect) ch.pipeline().addLast(HttpClientCodec())
                    ch.pipeline().addLast(if (connect) Relay(client) else ResponseRelay(ctx))
                }
            })
        val pending = bootstrap.connect(target.host, target.port)
        upstream = pending.channel()
        pending.addListener(ChannelFutureListener { future ->
            if (!future.isSuccess) {
                upstream = null
                body.forEach { ReferenceCountUtil.release(it) }
                body.clear()
                pipeline.respondWithStatus(client, exchange, HttpResponseStatus.BAD_GATEWAY)
            } else if (connect) {
                openTunnel(ctx, request, future.channel())
            } else {
                val uri = exchange.uri
                val path = (uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/") + (uri.rawQuery?.let { "?$it" } ?: "")
                future.channel().write(HttpUtils.copyRequest(request, request.protocolVersion(), path, false))
                body.forEach { future.channel().write(it) }
                body.clear()
                future.channel().flush()
            }
        })
    }

    private fun openTunnel(ctx: ChannelHandlerContext, request: HttpRequest, remote: Channel) {
        val established = DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus(200, "Connection established"))
        // The switch waits until the 200 reply is written, so the reply still leaves through the
        // HTTP handlers before they are removed.
        ctx.writeAndFlush(established).addListener(ChannelFutureListener {
            val pipeline = ctx.pipeline()
            val leftover = ArrayList(waiting)
            waiting.clear()
            // Relay is added before the others go, leaving only Relay handlers, which pass the
            // client's raw bytes to remote.
            pipeline.addLast(Relay(remote))
            for (name in pipeline.names()) {
                val handler = pipeline.get(name)
                if (handler != null && handler !is Relay) pipeline.remove(name)
            }
            // Messages queued before the switch cannot enter the tunnel, and this removed handler
            // will no longer see channelInactive, so they are released here.
            leftover.forEach { ReferenceCountUtil.release(it) }
        })
    }

    /** hands a response from the host back to the client's pipeline, then takes the next request */
    private inner class ResponseRelay(private val client: ChannelHandlerContext) : ChannelInboundHandlerAdapter() {
        override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
            if (!client.channel().isActive) {
                ReferenceCountUtil.release(msg)
                return
            }
            // Writing through the client's context rather than its channel passes the reply back
            // through the handlers before this one.
            client.writeAndFlush(msg)
            if (msg is LastHttpContent) {
                // Each upstream connection serves one response and is closed at its last content.
                ctx.close()
                next(client)
            }
        }

        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            ctx.close()
        }
    }

    private fun next(ctx: ChannelHandlerContext) {
        busy = false
        upstream = null
        while (!busy && waiting.isNotEmpty()) channelRead(ctx, waiting.poll())
    }

    /**
     * If the client goes away, the upstream connection is closed and the queued messages are
     * released before the event passes on.
     */
    override fun channelInactive(ctx: ChannelHandlerContext) {
        upstream?.close()
        waiting.forEach { ReferenceCountUtil.release(it) }
        waiting.clear()
        ctx.fireChannelInactive()
    }

    /** carries the bytes of a tunnel from one side to the other */
    private class Relay(private val other: Channel) : ChannelInboundHandlerAdapter() {
        override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
            if (other.isActive) other.writeAndFlush(msg) else ReferenceCountUtil.release(msg)
        }

        override fun channelInactive(ctx: ChannelHandlerContext) {
            // The empty write is flushed before the close, so bytes written earlier reach the
            // other side first.
            if (other.isActive) other.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE)
        }

        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            ctx.close()
        }
    }
}
