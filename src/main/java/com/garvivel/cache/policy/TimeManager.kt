/*
 * Tracks per-application run time and enforces usage limits, keyed case-insensitively by app
 * identifier. startApp checks whether an app may still run, and acquireApp/releaseApp keep a
 * reference count in each timer's status. While the manager is running, each app with status above
 * zero has a chain of timed notifications on a single daemon thread, and each action schedules the
 * next. pause stops those chains and reports usage, while resume restarts them and the periodic
 * usage flush. setCheckInterval must be called before resume for the flush job to start.
 */
package com.garvivel.cache.policy

import com.google.common.base.Optional
import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.garvivel.clock.Payload
import com.garvivel.schedule.Clock
import com.garvivel.kill.AppInfo
import com.garvivel.kill.KillReason
import com.garvivel.kill.Restriction
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Manages the timing of individual applications.
 */
open class TimeManager<T : AppInfo> internal constructor(
    private val clock: Clock?,
    private val _delegate: AppStore<T>,
    private val usageReporter: UsageReporter<T>?,
) : CoroutineScope {

    companion object {
        @JvmField
        val log: Logger = LoggerFactory.getLogger(TimeManager::class.java)
    }

    /**
     * The single thread serialises every scheduled notification and flush, so they never run at
     * the same time as each other.
     */
    private val dispatcher =
        Executors.newSingleThreadExecutor(ThreadFactoryBuilder().setDaemon(true).setNameFormat("timemgr-%d").build())
            .asCoroutineDispatcher()

    override val coroutineContext: CoroutineContext by lazy {
        // SupervisorJob keeps one failing child coroutine from cancelling the other apps'
        // scheduled work; shutdown cancels the whole scope.
        SupervisorJob() + dispatcher
    }


    var isRunning = false
        private set
    /**
     * Keys are lowercased with Locale.US so lookups do not depend on the device locale, while the
     * delegate still receives the caller's original appID.
     */
    private val apps = ConcurrentHashMap<String, ApplicationTimer<T>>()
    /**
     * Period of the usage flush in milliseconds; zero means no flush job is started.
     */
    private var checkInterval: Long = 0
    private var job: Job? = null

    protected fun getApp(appID: String): ApplicationTimer<T>? {
        return apps[appID.lowercase(Locale.US)]
    }

    // Checks and start an app
    @Synchronized
    fun startApp(appID: String, info: T?): Optional<KillReason> {
        return startAppInternal(appID, info, false)
    }

    // Checks and start an app
    @Synchronized
    private fun startAppInternal(appID: String, info: T?, forceCheck: Boolean): Optional<KillReason> {
        if (info == null) return Optional.absent()
        val existingApp = getApp(appID)
        // An app already acquired (status above zero) is not re-checked or replaced.
        if (null != existingApp && existingApp.status > 0) return Optional.absent()
        val now = nowCalendar

        val app = createApp(appID, now.timeInMillis, info)
        app.status = 0

        val stop = recordUsage(app, now)
        // Return the kill reason if the app may not run any more
        if (null != stop && stop.remaining <= TimeUnit.SECONDS.toMillis(3)) {
            return Optional.of(stop.reason)
        }
        apps[appID.lowercase(Locale.US)] = app
        return Optional.absent()
    }

    private fun createApp(appID: String, now: Long, info: T?): ApplicationTimer<T> {
        return ApplicationTimer(info, appID, now)
    }


    @Synchronized
    fun shutdown() {
        this.cancel()
        dispatcher.close()
    }

    @Synchronized
    fun releaseApp(appID: String) {
        val app = getApp(appID)
        if (null == app) {
            log.warn("stopping application not running: {}", appID)
            return
        }
        // Status works as a reference count: with status 3, a release only lowers it to 2, and the
        // app is torn down when its last holder releases it.
        if (app.status > 1) {
            app.status = app.status - 1
            return
        }
        // Scheduled notifications are cancelled before the final usage report and the policy save,
        // so none fire for a removed app.
        app.cancelScheduled()
        reportUsage(app, nowCalendar.timeInMillis)
        _delegate.save(appID, app.policy)
        apps.remove(appID.lowercase(Locale.US))
    }

    @Synchronized
    fun acquireApp(appID: String, info: T?) {
        val app = getApp(appID)

        // If app is already running increase status
        if (null != app) {
            app.status = app.status + 1
            // Timing restarts only on the transition to the first holder, and only while the
            // manager is running; otherwise resume picks the app up later.
            if (app.status == 1 && isRunning) {
                _delegate.register(appID, app)
                val now = nowCalendar
                app.resume(now.timeInMillis)
                stopAndSave(app, now)
            }
            return
        }

        val now = nowCalendar
        val newApp = createApp(appID, now.timeInMillis, info)
        apps[appID.lowercase(Locale.US)] = newApp
        _delegate.register(appID, newApp)
        if (this.isRunning) {
            newApp.resume(now.timeInMillis)
            stopAndSave(newApp, now)
        }
    }

    // Check if app can still run
    private fun recordUsage(app: ApplicationTimer<T>, now: Calendar): Restriction? {
        val info = app.policy ?: return null
        return app.computeRestriction(now, _delegate.dailyLimit(info, now))
    }

    // Check whether an app entered any time limit
    protected fun stopAndSave(app: ApplicationTimer<T>, now: Calendar) {
        // Any earlier notification chain is cancelled before a new one is built from the fresh
        // restriction, so chains do not pile up.
        app.cancelScheduled()
        val restriction = recordUsage(app, now)
        app.setNotifications(_delegate.notificationsFor(app, restriction))
        scheduleNext(app, null)
    }

    private fun launchAction(app: ApplicationTimer<T>, action: TimedAction) {
        val remainingMillis = action.remainingMillis()
        // After each action runs it schedules the following one, so one chain per app walks
        // through its notifications in order.
        app.schedule(this, {
            action.run()
            scheduleNext(app, action)
        }, remainingMillis)
    }

    private fun scheduleNext(app: ApplicationTimer<T>, from: TimedAction?) {
        val nextAction = app.nextNotification(from)
        if (null != nextAction) {
            launchAction(app, nextAction)
        }
    }

    fun setCheckInterval(interval: Long, unit: TimeUnit) {
        // Kotlin assert only checks when JVM assertions are enabled; the allowed range is above 0
        // up to 5 minutes.
        assert(!isRunning)

        this.checkInterval = unit.toMillis(interval)
        assert(checkInterval > 0 && checkInterval <= TimeUnit.MINUTES.toMillis(5))
    }

    @Synchronized
    fun resume() {
        // Once shutdown has cancelled the scope it cannot be resumed.
        if (!this.isActive) {
            log.warn("Trying to resume shutdown TimeManager")
            return
        }
        if (null == job && checkInterval > 0 && usageReporter != null) {
            val interval = checkInterval
            val initialDelay = TimeUnit.HOURS.toMillis(1)
            job = with(Payload) {
                scheduleAtFixedRate(interval, checkInterval) {
                    flushAllUsage()
                }
            }
        }
        val now = nowCalendar
        // Only acquired apps restart timing; released apps stay idle until acquireApp.
        for (app in apps.values) {
            if (app.status > 0) {
                app.resume(now.timeInMillis)
                stopAndSave(app, now)
            }
        }
        isRunning = true
    }

    @Synchronized
    fun pause() {
        // A single timestamp is used for every app so all reports in one pause end at the same
        // moment.
        val time = currentTime()
        for (app in apps.values) {
            if (app.status > 0) {
                app.cancelScheduled()
                app.pause()
                reportUsage(app, time)
            }
        }
        job?.cancel()
        job = null
        isRunning = false
    }

    private fun currentTime(): Long {
        return clock?.now() ?: System.currentTimeMillis()
    }

    protected open val timeZone: TimeZone
        get() {
            return TimeZone.getDefault()
        }

    protected val nowCalendar: Calendar
        get() {
            val calendar = GregorianCalendar(timeZone)
            calendar.timeInMillis = currentTime()
            return calendar
        }

    @Synchronized
    private fun flushAllUsage() {
        // Runs from the periodic job and reports every tracked app, whatever its status.
        if (null == usageReporter) return
        val time = currentTime()
        apps.values.forEach {
            reportUsage(it, time)
        }
    }

    private fun reportUsage(app: ApplicationTimer<T>, time: Long) {
        if (null == usageReporter) return
        val slice = app.drainUsage(time)
        if (slice.usedMillis() > 0) {
            // The start is worked back from the drained amount: at time 10,000 with 4,000 ms used,
            // the start reported is 6,000.
            usageReporter.report(app.identifier, time - slice.usedMillis(), slice.usedMillis(), app.policy)
        }
    }

}
