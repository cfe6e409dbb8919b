package com.garvivel.server.http;

import io.netty.channel.ChannelHandlerContext;

/**
 * A dispatched response
 */
interface ResponseHook {

    /**
     * Handles a dispatched response
     * @param ctx the {@link ChannelHandlerContext}
     */
    void handle(ChannelHandlerContext ctx);
}
