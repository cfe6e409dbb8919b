/*
 * Records why an application was stopped and reports it once the stop is saved. enforceStop keeps
 * the reason under the app identifier before asking the platform to stop the app for the owner's
 * user. A later save takes that reason out and hands it to the monitor.
 */
package com.garvivel.app.cache

import com.garvivel.app.exclusions.PlatformService
import com.garvivel.cache.policy.TimeLimitRule
import com.garvivel.kill.KillReason
import com.garvivel.data.model.Application
import java.util.Calendar
import java.util.HashMap

internal class BlockReasonListener(private val owner: UserMonitor) : TimeLimitRule<Application>() {

    override fun enforceStop(obj: Application, reason: KillReason) {
        reasons[obj.identifier] = reason
        PlatformService.instance.requestStop(obj.identifier, owner.user)
    }

    override fun scheduleWarning(application: Application, reason: KillReason, time: Long) {

    }

    override fun save(app: String, application: Application?) {
        // A save with no stored reason sends nothing, and a reason is notified only once because
        // it is removed here.
        reasons.remove(app)?.let {
            owner.monitor.notify(owner.user, app, application?.displayName ?: owner.context.installedApps.getAppName(app), it)
        }
    }

    override fun dailyLimit(obj: Application, today: Calendar): Int {
        return 0
    }

    //region private state

    private val reasons = HashMap<String, KillReason>()

    //endregion
}
