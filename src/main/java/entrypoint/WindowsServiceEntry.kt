/*
 * Handles start and stop commands from a Windows service host. Start configures Service and then
 * blocks in startServer until the server ends. Stop comes as a separate call that reaches the same
 * Service.server. It waits up to ten seconds on every user session's awaitProxyConfiguration and
 * then closes the server.
 */
package entrypoint

import com.garvivel.app.profile.ServiceLogger
import com.garvivel.app.exclusions.PlatformService
import com.garvivel.b.c.notify.UserSession
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import proguard.annotation.Keep
import proguard.annotation.KeepName
import kotlin.time.Duration.Companion.seconds

class WindowsServiceEntry internal constructor() {
    @Keep
    @KeepName
    fun windowsService(args: Array<String>) {
        // With no arguments the command is start; any first argument other than "start" is treated
        // as a stop request.
        val cmd = if (args.isNotEmpty()) args[0] else "start"
        if ("start" == cmd) {
            Service.configure(false)
            ServiceLogger.log.info("Window Service: Start")
            Service.startServer()

            // touches the platform service object so that it is initialized
            PlatformService

            ServiceLogger.log.info("Window Service: Stopped")
        } else {
            ServiceLogger.log.info("Window Service: Stopping")
            // Copies the sessions into a list so the broadcast does not iterate the live map. A
            // null at any step, such as no server yet, skips the broadcast.
            val agents = Service.server?.syncManager?.sessions?.values?.toList()
            if (agents != null && agents.isNotEmpty()) {
                runBlocking {
                    ServiceLogger.log.debug("broadcast shutdown message")
                    try {
                        // A timeout after ten seconds surfaces as TimeoutCancellationException and
                        // is logged like any agent failure, so the server is still closed below.
                        withTimeout(10.seconds) { sendShutdownMessage(agents) }
                    } catch (e: Throwable) {
                        ServiceLogger.log.error("agent shutdown failure", e)
                    }
                }
                ServiceLogger.log.debug("message broadcasted. Can shutdown now")
            }
            Service.server?.close()
        }
    }

    /**
     * Tells every agent that the proxy goes away, and waits until each has acknowledged it.
     */
    private suspend fun sendShutdownMessage(agents: List<UserSession>) = coroutineScope {
        // coroutineScope returns only after every launched call finishes. If one throws, the
        // others are cancelled and the error reaches the catch in windowsService.
        agents.forEach { launch { it.awaitProxyConfiguration() } }
    }
}
