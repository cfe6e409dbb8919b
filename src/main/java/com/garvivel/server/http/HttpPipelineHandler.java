/*
 * Keeps pipelined HTTP responses in request order on one channel. Each inbound request becomes an
 * HttpExchange appended to a FIFO queue; responses arrive as PendingResponse user events, get
 * attached to their exchange, and are written only once that exchange reaches the head of the
 * queue. finish runs either right after writeResponse sends a queued full response, or when a
 * LastHttpContent passes outbound through write; it removes the head exchange, fires an HttpEvent
 * naming the next one, and either closes the connection or writes the next ready response. The
 * handler registers itself as a channel attribute so other handlers can reach it through get.
 */
package com.garvivel.server.http;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.net.URISyntaxException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A {@link ChannelDuplexHandler} with an API to handle request and responses on basis of a fully
 * aggregated {@link HttpExchange}
 */
public class HttpPipelineHandler extends ChannelDuplexHandler {

    /**
     * Channel attribute key under which the handler registers itself, so get works from any
     * context on the same channel.
     */
    private static final AttributeKey<HttpPipelineHandler> HANDLER_KEY = AttributeKey.<HttpPipelineHandler>valueOf(HttpPipelineHandler.class.getName());

    /**
     * @param ctx the {@link ChannelHandlerContext}
     * @return the context's {@link HttpPipelineHandler} instance, or null if not set
     */
    public static HttpPipelineHandler get(final ChannelHandlerContext ctx) {
        final Channel channel = ctx.channel();
        return channel.attr(HANDLER_KEY).get();
    }

    /*
     * Pending exchange
     */
    final Queue<HttpExchange> pending = new ConcurrentLinkedQueue<HttpExchange>();
    /**
     * Currently being processed exchange
     */
    private HttpExchange current;

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        ctx.channel().attr(HANDLER_KEY).set(this);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        // Responses still queued at removal are released before the queue is emptied.
        ctx.channel().attr(HANDLER_KEY).set(null);
        for (HttpExchange exchange : pending) {
            ReferenceCountUtil.release(exchange.getResponse());
        }
        pending.clear();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Decides whether msg continues down the pipeline or is released here.
        boolean ok = true;
        if (msg instanceof HttpRequest) {
            try {
                current = new HttpExchange((HttpRequest) msg);
                pending.add(current);
                onRequestStart(current);
            } catch (URISyntaxException e) {
                final FullHttpResponse response = HttpUtils.newResponse(HttpVersion.HTTP_1_0, HttpResponseStatus.BAD_REQUEST);
                current = new HttpExchange((HttpRequest) msg, response);
                pending.add(current);
                ok = false;
            }
        }
        // Content messages rely on an earlier HttpRequest having set current.
        assert current != null;
        // This also drops the body of a request that received the 400 response above.
        if (msg instanceof HttpContent) {
            // just do not bother to send data if exchange has a response
            ok = !current.hasResponse();
        }

        if (ok) {
            ctx.fireChannelRead(msg);
        } else {
            ReferenceCountUtil.release(msg);
        }

        // End of the inbound request: current is cleared and a response already attached to the
        // head exchange is written.
        if (msg instanceof LastHttpContent) {
            current = null;
            flushPending(ctx);
        }
    }

    protected void onRequestStart(final HttpExchange exchange) {
    }

    protected void onRequestDone(final HttpExchange exchange) {
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        boolean ok = true;

        // Outbound messages are taken to belong to the head exchange, since responses leave in
        // request order.
        final HttpExchange exchange = this.peekPending();
        if (msg instanceof HttpResponse) {

            // True when the head exchange already had a response marked written or has a
            // dispatched response attached.
            boolean gen2 = exchange.isResponseWritten() || exchange.getResponse() != null;
            if (gen2) {
                // if still sending pending generation 2 response, or another response has just been generated,
                // then send nothing and kill connection anyway
                ok = false;
                closeConnection(ctx);
            }
            exchange.markResponseWritten(true);
        }

        if (msg instanceof HttpContent && exchange != null && exchange.hasResponse()) {
            // just do not bother to send data if the exchange already has a response
            ok = false;
        }

        if (ok) {
            ctx.write(msg, promise);
        } else {
            // Dropped messages still complete their promise successfully and are released.
            promise.setSuccess();
            ReferenceCountUtil.release(msg);
        }

        // The end of an outbound response finishes the head exchange and moves on to the next.
        if (msg instanceof LastHttpContent) {
            finish(ctx);
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // PendingResponse events are consumed here; every other event continues down the pipeline.
        if (evt instanceof ResponseHook) {
            ((ResponseHook) evt).handle(ctx);
        } else {
            ctx.fireUserEventTriggered(evt);
        }
    }

    private static void closeConnection(ChannelHandlerContext ctx) {
        // Writing an empty buffer and closing when it completes lets earlier queued writes flush
        // before the close.
        ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * @return current being processed exchange, or null if no exchange present
     */
    public final HttpExchange getCurrent() {
        return current;
    }

    /**
     * @param request the wrapped request
     * @return the associated exchange, or null if not found
     */
    public final HttpExchange find(HttpRequest request) {
        // Matches by identity, so callers must pass the same request object that channelRead
        // queued.
        for (HttpExchange exchange : pending) {
            if (exchange.getRequest() == request) {
                return exchange;
            }
        }
        return null;
    }

    /**
     * @return pending exchange (for which response has not been written), or null if no pending exchange
     */
    public final HttpExchange peekPending() {
        return pending.peek();
    }

    final void flushPending(ChannelHandlerContext ctx) {
        final HttpExchange exchange = pending.peek();
        // Does nothing when the queue is empty, the response is already written, or none is
        // attached yet; a later PendingResponse or finish call retries.
        if (exchange != null && !exchange.isResponseWritten()) {
            final FullHttpResponse response = exchange.getResponse();
            if (response != null) {
                // Marked before writeResponse, which also calls finish and so removes this
                // exchange from the queue.
                exchange.markResponseWritten(true);

                writeResponse(ctx, exchange.getResponse());
            }
        }
    }

    private void finish(ChannelHandlerContext ctx) {
        // On an empty queue exchange is null, and the connection is closed below.
        final HttpExchange exchange = pending.poll();
        onRequestDone(exchange);
        // Listeners get the finished exchange and the next queued one, or null.
        ctx.pipeline().fireUserEventTriggered(new HttpEvent(exchange, pending.peek()));
        if (exchange == null || !exchange.isKeepAlive()) {
            closeConnection(ctx);
        } else {
            // If the next exchange already has a response, this writes it and chains into finish
            // again.
            flushPending(ctx);
        }
    }

    private void writeResponse(
            ChannelHandlerContext ctx,
            FullHttpResponse response) {
        ChannelPromise promise = ctx.newPromise();
        writeResponseAndFlush(ctx, response, promise);
    }

    private void writeResponseAndFlush(ChannelHandlerContext ctx, FullHttpResponse response, ChannelPromise promise) {
        ctx.writeAndFlush(response, promise);
        // finish runs as soon as the write is queued, not when it completes.
        finish(ctx);
    }

    /**
     * Routes a response to the exchange for request; the handler attaches it and writes it once
     * earlier exchanges finish. Passing true for disableKeepAlive closes the connection after this
     * response.
     */
    public final void respond(final Channel channel,
                              final HttpRequest request,
                              final FullHttpResponse response,
                              final boolean disableKeepAlive) {
        /*
         * Assume method is called in sequential manner: responses MUST be returned according to the request order.
         */
        final HttpExchange exchange = find(request);
        if (exchange == null) {
            // Also fails for requests whose exchange has already finished and left the queue.
            throw new IllegalStateException("Could not get a context from " + request);
        }

        dispatchResponse(channel, exchange, response, disableKeepAlive);
    }

    private void dispatchResponse(
            final Channel channel,
            final HttpExchange exchange,
            final FullHttpResponse response,
            final boolean disableKeepAlive) {
        // Fired from the pipeline head, so the event reaches userEventTriggered on the channel's
        // event loop even when respond is called from another thread.
        channel.pipeline().fireUserEventTriggered(new PendingResponse(this, exchange, response, disableKeepAlive));
    }

    public void respondWithStatus(Channel channel, HttpExchange exchange, HttpResponseStatus status) {
        // Status-only responses always disable keep-alive, closing the connection after them.
        dispatchResponse(channel, exchange, HttpUtils.newResponse(HttpVersion.HTTP_1_1, status), true);
    }
}
