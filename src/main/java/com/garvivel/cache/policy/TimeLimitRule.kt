/*
 * Turns an application's restriction into timed actions: one stop action, then warnings at fixed
 * minute offsets before the stop. Subclasses supply the warning and stop behaviour, which the
 * nested actions call back into when they run. Registration does nothing.
 */
package com.garvivel.cache.policy

import com.garvivel.clock.ElapsedClock
import com.garvivel.kill.AppInfo
import com.garvivel.kill.KillReason
import com.garvivel.kill.Restriction
import java.util.concurrent.TimeUnit
import kotlin.math.max

abstract class TimeLimitRule<T : AppInfo> private constructor(private vararg val delaysMinutes: Int)
    : AppStore<T> {
    /**
     * By default, warnings fall 5 and 15 minutes before the stop.
     */
    protected constructor() : this(5, 15)
    final override fun register(app: String, obj: ApplicationTimer<T>) {
        // nothing
    }

    final override fun notificationsFor(obj: ApplicationTimer<T>, restriction: Restriction?): List<TimedAction> {
        val notifications: MutableList<TimedAction> = ArrayList()
        val appInfo = obj.policy
        // Without both a restriction and the timer's policy, an empty list is returned.
        if (restriction != null && appInfo != null) {
            // Negative remaining time is clamped, so the stop action gets a delay of zero.
            val remaining = max(0L, restriction.remaining)
            val kr = restriction.reason
            notifications.add(
                StopAction(
                    this,
                    appInfo,
                    kr,
                    remaining,
                    "stop " + obj.identifier
                )
            )
            // With under three seconds left, only the stop action is returned.
            if (remaining < 3000) {
                return notifications
            }
            // Every warning shares this ElapsedClock deadline.
            val expire = ElapsedClock.now() + remaining
            for (warn in delaysMinutes) {
                val diff = TimeUnit.MINUTES.toMillis(warn.toLong())
                notifications.add(
                    WarningAction(
                        expire,
                        this,
                        appInfo,
                        kr,
                        "will stop " + obj.identifier,
                        remaining - diff
                    )
                )
                // The warning whose offset exceeds the remaining time is still added before the
                // loop stops. With 10 minutes left, the delays are 5 and -5 minutes.
                if (diff > remaining) {
                    break
                }
            }
        }
        return notifications
    }

    protected abstract fun scheduleWarning(app: T, reason: KillReason, remaining: Long)

    protected abstract fun enforceStop(app: T, reason: KillReason)

    /** stops the application when its time is up */
    private class StopAction<T : AppInfo>(
        private val rule: TimeLimitRule<T>, private val app: T, private val reason: KillReason, delay: Long, name: String
    ) : TimedAction(name, delay) {
        override fun run() = rule.enforceStop(app, reason)
    }

    /** warns that the application will be stopped at [expire] (ElapsedClock time) */
    private class WarningAction<T : AppInfo>(
        private val expire: Long, private val rule: TimeLimitRule<T>, private val app: T, private val reason: KillReason,
        name: String, delay: Long
    ) : TimedAction(name, delay) {
        /**
         * The time left is recomputed from the fixed deadline when the warning runs.
         */
        override fun run() = rule.scheduleWarning(app, reason, expire - ElapsedClock.now())
    }
}
