package com.garvivel.server

import com.garvivel.admin.handlers.AdminServer
import com.garvivel.app.cache.ApplicationMonitor
import com.garvivel.app.profile.BrandingProvider
import com.garvivel.app.profile.ServiceLogger as SyncLog
import com.garvivel.app.profile.SyncManager
import com.garvivel.app.profile.UpdateManager
import com.garvivel.app.restriction.ProxyService
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.util.logging.Level

/**
 * Only one constructor is reachable, and it always binds port 3800.
 */
open class Server private constructor(private val port: Int = 3800) {

    constructor() : this(3800)

    // The server socket, bound to localhost
    private val serverChannel: ServerSocketChannel

    // Core services of the system
    private val services: SyncManager
    private val scheduler: ProxyService
    private val dispatcher: UpdateManager
    private val adminService: ApplicationMonitor

    // The shared 'context' exposed to callers
    private val context: SyncManager

    open val getContext: SyncManager
        get() = context

    init {

        // Create the socket
        this.serverChannel = ServerSocketChannel.open()
        // Bound to the loopback address, so only local clients can connect.
        serverChannel.bind(InetSocketAddress("127.0.0.1", port))
        SyncLog.log.info("Socket bound to port $port")

        services = SyncManager(BrandingProvider.getEdition())
        scheduler = ProxyService(services)
        dispatcher = UpdateManager(services)
        adminService = ApplicationMonitor(services)

        SyncLog.log.debug("--- Server initialized")

        // Callers of getContext share the same SyncManager that the services were built on.
        context = services
    }

    /**
     * Close the server
     */
    open fun close() {
        try {
            // Closing the channel makes the blocked accept() in run() throw, which ends its loop.
            serverChannel.close()
        } catch (e: IOException) {
            SyncLog.log.warn("error while shutting down server")
        }
    }


    /**
     * Loop waiting for incoming connections on our open socket
     */
    open fun run() {
        SyncLog.log.info("Initialize Services")
        // SyncManager starts first because the other three services were built on it.
        services.start()
        scheduler.start()
        dispatcher.scheduleUpdateChecks()
        adminService.start()

        try {
            AdminServer(services).use { server ->
                SyncLog.log.info("Waiting admin connection on port {}", port)
                try {
                    // Loops until close() closes the channel; each accepted connection goes to the
                    // admin server.
                    while (true) {
                        val connection = serverChannel.accept()
                        server.accept(connection)
                    }
                } catch (ignore: ClosedChannelException) {
                    // The server quits when the channel is closed
                    SyncLog.log.info("Socket closed. Stopping the server.")
                }
            }
        } finally {
            // Runs even if accept or the admin server throws something other than
            // ClosedChannelException.
            SyncLog.log.info("Shutting down Services")
            stopServices()
            // SyncManager stops last, after the services built on it.
            services.stop(true)
        }
        SyncLog.log.info("Exit main thread.")
    }

    /**
     * Stops the services in the reverse of the order run() started them.
     */
    private fun stopServices() {
        adminService.stop()
        dispatcher.cancelUpdateChecks()
        scheduler.stop()
    }

    companion object {

        @JvmStatic
        fun readLevel(property: String, defaultLevel: Level): Level {
            val value = System.getProperty(property)
            if (value != null) {
                val level = when {
                    value.equals("all", ignoreCase = true) -> Level.ALL
                    value.equals("trace", ignoreCase = true) -> Level.FINEST
                    value.equals("debug", ignoreCase = true) -> Level.FINE
                    value.equals("info", ignoreCase = true) -> Level.INFO
                    value.equals("warn", ignoreCase = true) || value.equals("warning", ignoreCase = true) -> Level.WARNING
                    value.equals("error", ignoreCase = true) -> Level.SEVERE
                    value.equals("off", ignoreCase = true) || value.equals("disabled", ignoreCase = true) -> Level.OFF
                    else -> null
                }
                if (level != null) return level
            }
            return defaultLevel
        }

    }

}
