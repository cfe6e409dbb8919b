/*
 * Controls the lifecycle of the filtering proxy. `start` loads the list library from "dict" if
 * needed and, when Jxol is enabled, schedules a periodic action. It then launches two list actions
 * in a supervised coroutine scope and turns the restriction state on. If `setEnabled(true)`
 * returns true it starts the proxy; otherwise it clears the platform proxy config. `stop` cancels
 * the scope and the schedule, stops the proxy when disabling reports a change, and unloads the
 * library. `proxyServer` is the shared state between `startProxy` and `stopProxy`.
 */
package com.garvivel.app.restriction

import com.garvivel.analyzer.EngineFactory
import com.garvivel.analyzer.dictionary.DictionaryEntry
import com.garvivel.app.profile.ServiceLogger
import com.garvivel.app.profile.SyncManager
import com.garvivel.app.exclusions.PlatformService
import com.garvivel.proxy.xol.XolListLoader
import com.garvivel.clock.Payload.Companion.scheduleAtFixedRate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.IOException
import java.nio.file.Paths
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

class ProxyService(_ctxt: SyncManager) {
    internal val serverContext = _ctxt
    private val stateHandler = RestrictionState()

    /**
     * Non-null from the moment `startProxy` creates a server until `stopProxy` clears it;
     * `startProxy` asserts it is null before creating one.
     */
    private var proxyServer: HttpProxyServer? = null
    internal val library = XolListLoader(serverContext.edition)
    private var job: Job? = null
    private var scope: CoroutineScope? = null

    fun start() {
        try {
            // Skipped when already loaded. An IOException is only logged, so start continues with
            // an unloaded library.
            if (!library.loaded) {
                val dictionary = Paths.get("dict")
                library.load(dictionary.toFile(), DictionaryEntry.createWrapper("com.garvivel.digitalcoach"))
            }
        } catch (e: IOException) {
            ServiceLogger.log.error("Resources loading failed", e)
        }
        if (EngineFactory.isJxolEnabled()) {
            // Passes 60,000 ms and 43,200,000 ms (one minute and twelve hours).
            job = serverContext.scheduleAtFixedRate(1.minutes.inWholeMilliseconds, 12.hours.inWholeMilliseconds, ScheduleInitAction(this))
        }

        // A SupervisorJob keeps a failure in one launched action from cancelling the other, and
        // cancelling the scope in `stop` ends both.
        val context = SupervisorJob()
        scope = CoroutineScope(serverContext.dispatcher + context)
        scope?.launch(block = CollectListsAction(this))
        scope?.launch(block = TransformLatestListsAction(this))

        // The proxy starts only when `setEnabled(true)` returns true; otherwise the platform proxy
        // config is cleared with null.
        if (stateHandler.setEnabled(true)) {
            startProxy()
        } else
            PlatformService.instance.proxyConfig.applyConfig(null)
    }

    fun stop() {
        scope?.cancel()
        scope = null

        job?.cancel()
        // The proxy is stopped only when disabling returns true and a server exists, while the
        // library is unloaded in every case.
        if (stateHandler.setEnabled(false))
            if (proxyServer != null)
                stopProxy()
        library.unload()
    }

    //========================================================
    //      Proxy
    //========================================================
    private fun startProxy() {
        // `isActive` decides between starting and stopping, so `applyStateChange` can move the
        // proxy either way.
        if (stateHandler.isActive) {
            assert(proxyServer == null)
            val proxy = serverContext.database.proxy
            if (proxy.isEnabled) {
                PlatformService.instance.proxyConfig.applyConfig(proxy)
                // An enabled proxy must have a host, otherwise `!!` throws.
                val host = proxy.host!!
                proxyServer = HttpProxyServer(host, proxy.port, serverContext, library)
                // Start and its wait run on this non-daemon thread, so `startProxy` returns at
                // once and the JVM stays alive while the thread runs.
                val thread = Thread({
                    assert(proxyServer != null)
                    ServiceLogger.log.info("Starting http proxy on port {}", proxy.port)
                    proxyServer!!.start().syncUninterruptibly()
                }, "Http Proxy Thread")
                thread.isDaemon = false
                thread.start()
            }
        } else if (proxyServer != null) {
            stopProxy()
        }
    }

    private fun stopProxy() {
        assert(proxyServer != null)
        // Platform proxy config is cleared before the server stops. The field is nulled before
        // waiting, and a null future skips the wait.
        PlatformService.instance.proxyConfig.applyConfig(null)
        val future = proxyServer!!.stop()
        proxyServer = null
        future?.awaitUninterruptibly()
    }

    companion object {
        @JvmStatic
        fun getStateHandler(owner: ProxyService): RestrictionState = owner.stateHandler

        /** Starts or stops the proxy after the restriction state has flipped. */
        @JvmStatic
        fun applyStateChange(owner: ProxyService) = owner.startProxy()
    }
}
