package com.garvivel.server

import com.garvivel.admin.handlers.AdminServer
import com.garvivel.app.cache.ApplicationMonitor
import com.garvivel.app.profile.BrandingProvider
import com.garvivel.app.profile.ServiceLogger
import com.garvivel.app.profile.SyncManager
import com.garvivel.app.profile.UpdateManager
import com.garvivel.app.restriction.ProxyService
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.util.logging.Level

/**
 * Only the public no-argument constructor can be used outside this class, so those callers always
 * bind port 3800.
 */
open class Server private constructor(private val port: Int = 3800) {

    constructor() : this(3800)

    // The server socket, bound to localhost
    private val serverChannel: ServerSocketChannel

    // Core services of the system; the sync manager is exposed to callers
    val syncManager: SyncManager
    private val proxyService: ProxyService
    private val updateManager: UpdateManager
    private val applicationMonitor: ApplicationMonitor

    init {

        // Create the socket
        this.serverChannel = ServerSocketChannel.open()
        // Binding to loopback accepts only local connections. bind throws if the port is already
        // taken, which makes construction fail.
        serverChannel.bind(InetSocketAddress("127.0.0.1", port))
        ServiceLogger.log.info("Socket bound to port $port")

        // The sync manager is built first because each service below takes it as a constructor
        // argument.
        syncManager = SyncManager(BrandingProvider.getEdition())
        proxyService = ProxyService(syncManager)
        updateManager = UpdateManager(syncManager)
        applicationMonitor = ApplicationMonitor(syncManager)

        ServiceLogger.log.debug("--- Server initialized")
    }

    /**
     * Close the server
     */
    open fun close() {
        try {
            serverChannel.close()
        } catch (e: IOException) {
            ServiceLogger.log.warn("error while shutting down server")
        }
    }


    /**
     * Loop waiting for incoming connections on our open socket
     */
    open fun run() {
        ServiceLogger.log.info("Initialize Services")
        // The services start here in this order; stopServices stops them in reverse, and the sync
        // manager is stopped after them.
        syncManager.start()
        proxyService.start()
        updateManager.scheduleUpdateChecks()
        applicationMonitor.start()

        try {
            // use closes the AdminServer when the loop ends or throws, before the finally block
            // stops the services.
            AdminServer(syncManager).use { server ->
                ServiceLogger.log.info("Waiting admin connection on port {}", port)
                try {
                    while (true) {
                        // accept blocks. Closing serverChannel from close() makes it throw
                        // ClosedChannelException, or its subclass AsynchronousCloseException,
                        // which ends the loop.
                        val connection = serverChannel.accept()
                        server.accept(connection)
                    }
                } catch (ignore: ClosedChannelException) {
                    // The server quits when the channel is closed
                    ServiceLogger.log.info("Socket closed. Stopping the server.")
                }
            }
        } finally {
            ServiceLogger.log.info("Shutting down Services")
            stopServices()
            // This runs after stopServices, so the sync manager stays up while the services built
            // on it are stopped.
            syncManager.stop(true)
        }
        // Reached only after the channel closes; any other exception propagates once the finally
        // block has run.
        ServiceLogger.log.info("Exit main thread.")
    }

    private fun stopServices() {
        applicationMonitor.stop()
        updateManager.cancelUpdateChecks()
        proxyService.stop()
    }

    companion object {

        @JvmStatic
        fun readLevel(property: String, defaultLevel: Level): Level {
            // Matching ignores case. For example, "Warning" gives WARNING, while an unset property
            // or an unknown word such as "verbose" returns defaultLevel.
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
