/*
 * Passes the time span in which an application was used to the profile's reports.
 */
package com.garvivel.app.cache

import com.garvivel.app.profile.SyncManager
import com.garvivel.app.exclusions.PlatformService
import com.garvivel.cache.policy.UsageReporter
import com.garvivel.data.model.Application
import com.garvivel.base.profile.ProfileSession
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Forwards the usage of an application to the reports of the profile
 */
internal class ProfileUsageReporter(private val manager: SyncManager, private val profile: ProfileSession) : UsageReporter<Application> {
    override fun report(uid: String, start: Long, end: Long, app: Application?) {
        // Nothing is recorded when the profile has no reports or the platform allows the app for
        // this edition. Otherwise recording runs in a coroutine, so report returns before it is
        // done.
        profile.reports?.takeIf { !PlatformService.instance.isAppAllowed(uid, manager.edition) }?.let { reports ->
            GlobalScope.launch { reports.recordApplication(uid, start, end) }
        }
    }
}
