/*
 * Initializer for each accepted connection: casts the new channel to a SocketChannel and lets the
 * owning server fill its pipeline through initPipeline, which runs once per connection.
 */
package com.garvivel.server2;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

/**
 * Channel initializer
 */
final class ChannelInitHandler extends ChannelInitializer {
    private AbstractServer abstractServer;

    ChannelInitHandler(AbstractServer abstractServer) {
        super();
        this.abstractServer = abstractServer;
    }

    @Override
    public final void initChannel(Channel ch) {
        final SocketChannel socketChannel = (SocketChannel) ch;
        abstractServer.initPipeline(socketChannel.pipeline());
    }
}
