package com.garvivel.server.http;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;

final class PendingResponse implements ResponseHook {

    private HttpPipelineHandler handler;
    private HttpExchange exchange;
    private FullHttpResponse response;
    private boolean keepAlive;

    PendingResponse(HttpPipelineHandler handler, HttpExchange exchange, FullHttpResponse response, boolean keepAliveDisabled) {
        this.handler = handler;
        this.exchange = exchange;
        this.response = response;
        // The stored flag is true when keep-alive must be turned off.
        this.keepAlive = keepAliveDisabled;
    }

    @Override
    public void handle(ChannelHandlerContext ctx) {
        // The keep-alive decision comes first, so the response carries it. The response is
        // attached before the head check. A response for a later exchange stays
        // queued until earlier exchanges finish, and flush then picks it up.
        if (keepAlive) {
            exchange.disableKeepAlive(false);
        }
        exchange.setResponse(response);
        if (handler.pending.peek() == exchange) {
            // should be true if previous requests all processed (and response already written)
            handler.flushPending(ctx);
        }
    }
}
