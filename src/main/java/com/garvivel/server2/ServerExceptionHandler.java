/*
 * Handles exceptions on the listening server channel by logging them and closing it, which shuts
 * the server's event loops down through the close listener set in start.
 */
package com.garvivel.server2;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * {@link io.netty.channel.ChannelHandler} handling exceptions raised at the server socket channel
 */
final class ServerExceptionHandler extends ChannelInboundHandlerAdapter {

    ServerExceptionHandler(AbstractServer abstractServer) {
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        AbstractServer.LOG.error("Server socket exception. Bailing out", cause);
        ctx.close();
    }
}
