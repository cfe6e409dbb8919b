/*
 * Binds a Netty NIO server socket on a fixed host and port and hands each accepted connection's
 * pipeline to subclasses through initPipeline. start builds the event loop groups and bootstrap
 * and binds asynchronously; the bound channel's close future shuts both groups down, so stop, an
 * exception on the server socket, or any other close of that channel ends the server. serverFuture
 * is the shared state: set by start, cleared by shutdown, and checked by start and stop.
 */
package com.garvivel.server2;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.Future;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Base class for a Netty-based server
 */
public abstract class AbstractServer {

    static final Logger LOG = ServerLog.LOG;

    private final String host;

    private final int port;

    /**
     * Volatile because shutdown runs from the close-future listener on an event loop thread,
     * outside the synchronized methods.
     */
    private volatile ChannelFuture serverFuture;

    /**
     * Basic Server constructor signature
     *
     * @param host the host to listen to
     * @param port the port to listen to
     */
    protected AbstractServer(String host, int port) {
        // Zero is rejected as well, so an ephemeral port cannot be requested.
        if (port <= 0) {
            throw new IllegalArgumentException("localPort must be a positive integer.");
        }

        this.host = host;
        this.port = port;
    }

    public final synchronized Future<Void> start() {
        // Once shutdown has cleared serverFuture after a close, start may be called again.
        if (serverFuture != null) {
            throw new IllegalStateException("Server already started");
        }

        // With 4 processors the boss group gets 5 threads and the worker group 8.
        final NioEventLoopGroup bossEventLoopGroup = new NioEventLoopGroup(Runtime.getRuntime()
                .availableProcessors() + 1);

        final NioEventLoopGroup workerEventLoopGroup = new NioEventLoopGroup(Runtime.getRuntime()
                .availableProcessors() << 1);

        final ServerBootstrap sb = new ServerBootstrap();
        sb.group(bossEventLoopGroup, workerEventLoopGroup)
                .localAddress(host, port)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, Boolean.TRUE)
                .childOption(ChannelOption.TCP_NODELAY, Boolean.TRUE)
                .childHandler(new ChannelInitHandler(this))
                .handler(new ServerExceptionHandler(this));

        LOG.info("Starting Server on '{}:{}'", host, Integer.valueOf(port));

        // The returned future completes with the bind; this listener only logs the outcome.
        serverFuture = sb.bind()
                .addListener((ChannelFutureListener)
                        future -> {
                    if (!future.isSuccess()) {
                        LOG.error("Server start failed.", future.cause());
                    } else {
                        LOG.info("Server ready to serve requests");
                    }
                });

        // Any close of the server channel, including one made by stop, shuts down both event loop
        // groups.
        serverFuture.channel().closeFuture().addListener((ChannelFutureListener)
                future -> shutdown(bossEventLoopGroup, workerEventLoopGroup, false));

        return serverFuture;
    }

    /**
     * Just a shutdown utility method
     *
     * @param bossEventLoopGroup   the boss event loop
     * @param workerEventLoopGroup the worker event loop
     */
    private void shutdown(EventLoopGroup bossEventLoopGroup, EventLoopGroup workerEventLoopGroup, boolean join) {
        final ChannelFuture future = serverFuture;
        if (future != null) {
            // Reached from the close future, the channel is already inactive and close is skipped.
            if (future.channel().isActive()) {
                future.channel().close();
            }

            serverFuture = null;
        }

        if (bossEventLoopGroup != null) {
            // No quiet period, with up to 3 seconds for running tasks to end.
            bossEventLoopGroup.shutdownGracefully(0, 3, TimeUnit.SECONDS);
        }

        if (workerEventLoopGroup != null) {
            workerEventLoopGroup.shutdownGracefully(0, 3, TimeUnit.SECONDS);
        }
    }

    /**
     * Sets up the pipeline of each accepted channel
     */
    protected abstract void initPipeline(ChannelPipeline pipe);

    /**
     * Closes the server channel if it is active and returns that close future, or null when not
     * started or already closed; shutdown then follows through the listener set in start. Close
     * errors are logged, not thrown.
     */
    public final synchronized ChannelFuture stop() {
        final ChannelFuture sf = serverFuture;
        ChannelFuture res = null;
        try {
            if (sf != null && sf.channel().isActive()) {
                res = sf.channel().close();
            }
        } catch (Exception e) {
            LOG.warn("Error while closing _server channel", e);
        }

        return res;
    }
}
