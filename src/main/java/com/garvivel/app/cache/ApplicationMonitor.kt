/*
 * Routes the platform's app start and stop events to the scheduler of the user they belong to,
 * vetoes a launch the scheduler rejects, and has that user's session kill the app. start()
 * registers this object as the platform listener and launches three collectors. The session-user
 * flow switches the current UserMonitor, the active flow pauses or resumes it, and the sync state
 * hands it its account. Events for a user with no monitor, or with no loaded account, are let
 * through unchanged. stop() unregisters the listener and cancels the collectors.
 */
package com.garvivel.app.cache

import com.garvivel.kill.KillReason
import com.garvivel.database.DatabaseUtil
import com.garvivel.flow.ProfileScheduler
import com.garvivel.server.CoreLogger
import com.garvivel.app.profile.SyncManager
import com.garvivel.app.exclusions.ApplicationEventListener
import com.garvivel.app.exclusions.PlatformService
import java.util.concurrent.ScheduledFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class ApplicationMonitor(private val context: SyncManager) : ApplicationEventListener {
    /**
     * One monitor per user name, created on the first switch to that user and never removed, so a
     * user's scheduler outlives switching away.
     */
    private val userMonitors = HashMap<String, UserMonitor>()
    /**
     * Monitor of the current session user, or null when there is no user or the name is empty.
     */
    private var userMonitor: UserMonitor? = null
    private var scheduledTask: ScheduledFuture<*>? = null
    /**
     * Created by start() and cancelled and cleared by stop().
     */
    private var scope: CoroutineScope? = null

    /**
     * Finds any known user's scheduler, not only the current one; null when the user has no
     * monitor or its account is not loaded.
     */
    private fun findScheduler(user: String): ProfileScheduler? {
        return userMonitors[user]?.scheduler
    }

    @Synchronized
    override fun shouldStartApplication(appID: String, session: String?, user: String): Boolean {
        var session = session
        // An empty or missing session name falls back to the installed app's name, and that name
        // is what gets registered.
        if (session == null || session.isEmpty()) {
            session = context.installedApps.getAppName(appID)
        }

        CoreLogger.log.trace("shouldStartApplication({}, {}, {})", appID, session, user)

        // The app is registered even when the launch is vetoed below.
        context.installedApps.registerApp(appID, session)

        val scheduler = findScheduler(user)
        if (scheduler != null) {
            val item = scheduler.profile.settings?.findItem(appID)
            val reason = scheduler.startApp(appID, item)
            // A present reason means blocked: the user is notified with the item's display name,
            // or the looked-up app name when the profile has no item, and the launch is refused.
            if (reason.isPresent) {
                val identifier = if (item != null) item.displayName else context.installedApps.getAppName(appID)
                val r = reason.get()
                notify(user, appID, identifier, r)
                return false
            }
        }
        return true
    }

    @Synchronized
    override fun didStartApplication(appID: String, session: String?, user: String) {
        var session = session
        if (session == null || session.isEmpty()) {
            // Here the session name only feeds the trace log.
            session = context.installedApps.getAppName(appID)
        }

        CoreLogger.log.trace("didStartApplication({}, {}, {})", appID, session, user)

        val scheduler = findScheduler(user)
        if (scheduler != null) {
            CoreLogger.log.trace("did start application: {} ({})", appID, user)

            scheduler.acquireApp(
                appID, scheduler.profile.settings?.findItem(appID)
            )
        }
    }

    @Synchronized
    override fun didStopApplication(appID: String, user: String) {
        CoreLogger.log.trace("didStopApplication({}, {})", appID, user)

        val scheduler = findScheduler(user)
        if (scheduler != null) {
            CoreLogger.log.trace("did stop application: {} ({})", appID, user)

            scheduler.releaseApp(appID)
        }
    }

    fun notify(user: String, appId: String, name: String?, reason: KillReason) {
        CoreLogger.log.trace("Notify {}: {}", user, name)
        // Sessions are keyed by lowercased user. Without a name from the item or the lookup, the
        // app id stands for it.
        context.sessions[user.lowercase()]?.killApplication(
            user, appId, name ?: appId, reason
        )
    }

    @Synchronized
    private fun switchUser(user: String?) {
        userMonitor?.pauseMonitoring()
        userMonitor = null

        if (user != null && DatabaseUtil.isNotEmpty(user)) {
            // A new monitor starts with no account and is not resumed here. It is resumed through
            // setAccount from the sync flow or by the active flow.
            userMonitor = userMonitors.computeIfAbsent(user) {
                UserMonitor(this, context, it)
            }
        }
    }

    fun start() {
        // A fresh SupervisorJob replaces any job in the context, so a failing collector does not
        // cancel the others, and only stop() ends them.
        val scope = CoroutineScope(context.coroutineContext + SupervisorJob())
        this.scope = scope

        // Set Monitor
        PlatformService.instance.setListener(this)
        scope.launch {
            PlatformService.instance.sessionUserFlow.collect { session: String? ->
                switchUser(
                    session
                )
            }
        }
        scope.launch {
            // Activity changes reach only the current monitor; they are dropped while no user is
            // set.
            PlatformService.instance.activeFlow.collect { active: Boolean ->
                userMonitor?.let {
                    if (active) it.resumeMonitoring() else it.pauseMonitoring()
                }
            }
        }
        scope.launch {
            // Passing the same account instance again only resumes monitoring.
            context.observeSyncState().collect {
                userMonitor?.setAccount(it)
            }
        }
    }

    fun stop() {
        // User monitors and their schedulers are not shut down here.
        scheduledTask?.cancel(true)
        scheduledTask = null

        PlatformService.instance.setListener(null)
        scope?.cancel()
        scope = null
    }
}
