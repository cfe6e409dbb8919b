/*
 * Holds one user's profile session and the ProfileScheduler built from it, and tracks whether that
 * scheduler is running. setAccount builds a new scheduler when the account instance changes. It
 * then rechecks the user's already-running apps through the monitor's listener methods and stops
 * each one the scheduler vetoes. pauseMonitoring and resumeMonitoring need an account and use the
 * monitoring flag, so repeated calls do nothing.
 */
package com.garvivel.app.cache

import com.garvivel.app.cache.BlockReasonListener
import com.garvivel.base.profile.ProfileSession
import com.garvivel.flow.ProfileScheduler
import com.garvivel.app.profile.ServiceLogger
import com.garvivel.app.profile.SyncManager
import com.garvivel.app.exclusions.AppSession
import com.garvivel.app.exclusions.PlatformService
import java.util.concurrent.TimeUnit

class UserMonitor(
    internal val monitor: ApplicationMonitor, internal val context: SyncManager,
    internal val user: String
) {
    private var account: ProfileSession? = null
    /**
     * True after resume and false after pause or an account swap; it guards against pausing or
     * resuming twice.
     */
    private var monitoring = false
    var scheduler: ProfileScheduler? = null
        private set

    fun setAccount(account: ProfileSession?) {
        // Reference comparison: a distinct but equal session object still rebuilds the scheduler.
        if (this.account !== account) {
            // The old scheduler is disposed before replacement. A null or unloaded account leaves
            // scheduler null.
            scheduler?.shutdown()
            this.scheduler = null
            // Cleared so the resumeMonitoring call below passes its guard and resumes the new
            // scheduler.
            monitoring = false
            this.account = account
            if (account != null && account.isLoaded) {
                val scheduler = ProfileScheduler(
                    context.serverClock, account, BlockReasonListener(
                        this
                    ), ProfileUsageReporter(context, account)
                )
                scheduler.setCheckInterval(10, TimeUnit.MINUTES)
                this.scheduler = scheduler
                // scheduler is assigned before the check below because shouldStartApplication finds
                // it through this monitor.
                resumeMonitoring()

                // Validate already running applications
                PlatformService.instance.runningApplications.filter { it.user == user }
                    .forEach { item: AppSession ->
                        // Monitor is already running, validate application launch
                        if (!monitor.shouldStartApplication(
                                item.appId, item.sessionId, item.user
                            )
                        ) {
                            // Not valid, kill application
                            PlatformService.instance.requestStop(item.appId, item.user)
                        } else {
                            // Register running application
                            monitor.didStartApplication(item.appId, item.sessionId, item.user)
                        }
                    }
            }
        } else {
            // Same account (including null twice): only resumes, which does nothing without an
            // account.
            resumeMonitoring()
        }
    }

    fun pauseMonitoring() {
        // With an account that is not loaded, the scheduler is null, so only the flag changes.
        if (account != null && monitoring) {
            ServiceLogger.log.info("suspend monitoring for '{}'", account?.settings?.profile?.name)
            scheduler?.pause()
            monitoring = false
        }
    }

    fun resumeMonitoring() {
        if (account != null && !monitoring) {
            ServiceLogger.log.info("resume monitoring for '{}'", account?.settings?.profile?.name)
            scheduler?.resume()
            monitoring = true
        }
    }
}
