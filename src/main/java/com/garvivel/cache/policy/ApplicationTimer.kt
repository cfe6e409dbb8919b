package com.garvivel.cache.policy

import com.google.common.base.Stopwatch
import com.google.common.base.Ticker
import com.garvivel.clock.Payload
import com.garvivel.kill.AppInfo
import com.garvivel.kill.RestrictionChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.time.Duration.Companion.milliseconds

/**
 * Tracks the running time of an application and the notifications planned for it.
 */
class ApplicationTimer<T : AppInfo> @JvmOverloads constructor(
    p: T?,
    /**
     * The identifier of the application being tracked by that timer.
     *
     * @return the app identifier
     */
    val identifier: String,
    private var accumulatedMillis: Long,
    clock: Ticker = Ticker.systemTicker()
) : RestrictionChecker<T>(p) {
    /**
     * The current status of the tracked application, 1 by default.
     */
    var status = 1
    /**
     * accumulatedMillis is set by resume only when it is 0 and cleared to 0 by drainUsage.
     */
    private val stopwatch: Stopwatch
    private var notifications: List<TimedAction> = emptyList()

    private var timerJob: Job? = null

    init {
        // Unstarted: no time is counted until resume is called.
        stopwatch = Stopwatch.createUnstarted(clock)
    }

    /**
     * Pause the timer and stop it from accumulating time.
     *
     */
    fun pause() {
        if (stopwatch.isRunning) {
            stopwatch.stop()
        } else {
            TimeManager.log.warn("Trying to suspend a application already suspended: {}", identifier)
        }
    }

    /**
     * Resume the timer.
     *
     */
    fun resume(startMillis: Long) {
        if (!stopwatch.isRunning) {
            // An earlier nonzero value is kept; only a 0 value takes startMillis.
            if (accumulatedMillis == 0L) {
                accumulatedMillis = startMillis
            }
            stopwatch.start()
        } else {
            TimeManager.log.warn("Trying to resume a application already running: {}", identifier)
        }
    }


    /**
     * Reset the timer, return the elapsed and remaining and start again if it was already started
     *
     */
    fun drainUsage(startMillis: Long): UsageSlice {
        // No value recorded, so nothing is reported and the stopwatch is left untouched.
        if (accumulatedMillis == 0L) {
            return UsageSlice.empty()
        }
        val elapsed: Long = stopwatch.elapsed(TimeUnit.MILLISECONDS)
        // Zero elapsed time yields an empty slice without resetting anything.
        if (elapsed <= 0) {
            return UsageSlice.empty()
        }
        val slice = UsageSlice(accumulatedMillis, elapsed)
        val wasRunning: Boolean = stopwatch.isRunning
        // Reset stops the stopwatch and zeroes its time; a running timer is restarted through
        // resume, which records startMillis because accumulatedMillis is now 0.
        stopwatch.reset()
        accumulatedMillis = 0L
        if (wasRunning) {
            resume(startMillis)
        }
        return slice
    }

    /**
     * Set the notifications to use.
     *
     * This method takes a sorted copy of the [notif] list,
     * or uses an empty list when it is null.
     *
     * @param notif the list of notification
     */
    fun setNotifications(notif: List<TimedAction>?) {
        notifications = if (null != notif) {
            // Sorted by the natural order of TimedAction; later changes to the caller's list do
            // not affect it, and nextNotification relies on this order.
            val copy = ArrayList(notif)
            copy.sort()
            copy
        } else {
            emptyList()
        }
    }

    @Synchronized
    fun schedule(scope: CoroutineScope, task: suspend () -> Unit, delayMs: Long) {
        // Only one task per timer: a new schedule cancels the previous job.
        timerJob?.cancel()
        // Negative delays are clamped to 0.
        timerJob = with(Payload) { scope.schedule(max(0L, delayMs), task) }
    }

    @Synchronized
    fun cancelScheduled() {
        timerJob?.cancel()
        timerJob = null
    }

    /**
     * Returns the next notification that should be raised given the last one.
     *
     *
     * If there are no notifications, null is returned.
     *
     *
     * If the last notification is `null`, then the first notification that is not overdue
     * (non negative remaining time) is returned. If the last notification is
     * not `null`, then it will return the one that follows it in sequence.
     *
     * @param last the last notification (can be `null`)
     * @return the next notification, or null
     */
    fun nextNotification(last: TimedAction?): TimedAction? {
        if (notifications.isEmpty()) {
            return null
        } else if (null != last) {
            // Found with equals; an unknown last entry, or the final one, yields null.
            val idx: Int = notifications.indexOf(last)
            if (idx >= 0 && idx < notifications.size - 1) {
                return notifications[idx + 1]
            }
        } else {
            for (w in notifications) {
                // First entry in sorted order whose remaining time is not negative.
                if (w.remainingMillis() >= 0) {
                    return w
                }
            }
        }
        return null
    }
}
