/*
 * Tests the time manager's refusals, warnings, stops, extra time and usage reporting against a
 * clock fixed at one instant, then checks the server clock against a local NTP server. The rule
 * object writes every warning and stop into events and answers each app's usage from usedToday, so
 * a test sets usage in the map before it starts or acquires an app. The reporter puts (uid,
 * usedMillis) pairs into reports. The tests that wait for events or reports call resume before
 * acquiring.
 */
package com.garvivel.cache.policy

import com.garvivel.admin.session.ServerClock
import com.garvivel.core.rules.app.ExtraTime
import com.garvivel.data.model.Application
import com.garvivel.data.model.SettingsParser
import com.garvivel.kill.KillReason
import com.garvivel.schedule.Clock
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.json.JSONObject
import standin.NtpServer

class TimeManagerTest {
    /** Wednesday 16 December 2026, noon, in this machine's zone */
    private val now = ZonedDateTime.of(2026, 12, 16, 12, 0, 0, 0, TimeZone.getDefault().toZoneId()).toInstant().toEpochMilli()
    /**
     * Seconds already used today, per identifier; 30 * 60 is exactly the quota app's 30-minute
     * daily allowance.
     */
    private val usedToday = HashMap<String, Int>()
    /**
     * Holds strings such as "warn quota Quota" or "stop quota Quota"; the tests poll it with a
     * timeout because they wait for these events.
     */
    private val events = LinkedBlockingQueue<String>()
    private val reports = LinkedBlockingQueue<Pair<String, Long>>()

    /** the rules as the service gives them: stops and warnings recorded, the day's usage from the map */
    private val rule = object : TimeLimitRule<Application>() {
        override fun scheduleWarning(app: Application, reason: KillReason, remaining: Long) { events.put("warn ${app.identifier} $reason") }
        override fun enforceStop(app: Application, reason: KillReason) { events.put("stop ${app.identifier} $reason") }
        override fun save(appID: String, info: Application?) {}
        // Returns the seconds recorded in usedToday, or 0 for an app with no entry.
        override fun dailyLimit(info: Application, now: Calendar): Int = usedToday[info.identifier] ?: 0
    }
    private val manager = TimeManager(object : Clock { override fun now() = now }, rule, object : UsageReporter<Application> {
        override fun report(uid: String, start: Long, usedMillis: Long, info: Application?) { reports.put(uid to usedMillis) }
    })

    /** the profile's applications, parsed as the sync gives them: 30 minutes a day, or all week but one hour closed */
    private val settings = SettingsParser.parseSettings(JSONObject("""{"uid": "p", "applications": [
        {"uid": "denied", "blocked": true},
        {"uid": "quota", "quotas": [30, 30, 30, 30, 30, 30, 30], "time_ranges_enabled": false},
        {"uid": "ranges", "time_ranges": [0, 1, 167], "quotas_enabled": false},
        {"uid": "free", "quotas_enabled": false, "time_ranges_enabled": false}]}"""))
    /**
     * The !! fails the test at once if the identifier is missing from the parsed settings.
     */
    private fun app(id: String) = settings.findItem(id)!!

    /**
     * Runs after every test; each test gets a fresh instance and so a fresh manager.
     */
    @AfterTest
    fun shutdown() = manager.shutdown()

    @Test
    fun `an application is refused when denied, out of quota or outside its time ranges`() {
        // A present result is the reason for refusing; orNull gives null when the app may start.
        assertEquals(KillReason.Deny, manager.startApp("denied", app("denied")).orNull())
        assertEquals(KillReason.TimeRange, manager.startApp("ranges", app("ranges")).orNull())
        assertFalse(manager.startApp("free", app("free")).isPresent)
        assertFalse(manager.startApp("quota", app("quota")).isPresent)
        usedToday["quota"] = 30 * 60
        // The quota app started above is released before the second start, which now finds all 30
        // minutes used and returns Quota.
        manager.releaseApp("quota")
        assertEquals(KillReason.Quota, manager.startApp("quota", app("quota")).orNull())
    }

    @Test
    fun `a running application is warned before its stop, then stopped when its time is up`() {
        manager.resume()
        // 1800 - 302 = 1498 seconds used leaves 302 seconds, two seconds over five minutes, and
        // the warning is expected within 5 seconds of acquiring.
        usedToday["quota"] = 30 * 60 - (5 * 60 + 2)
        manager.acquireApp("quota", app("quota"))
        assertEquals("warn quota Quota", events.poll(5, TimeUnit.SECONDS))
        manager.releaseApp("quota")
        // With 4 seconds left the start is still allowed, and the stop must arrive within the
        // 8-second poll.
        usedToday["quota"] = 30 * 60 - 4
        assertFalse(manager.startApp("quota", app("quota")).isPresent)
        manager.acquireApp("quota", app("quota"))
        assertEquals("stop quota Quota", events.poll(8, TimeUnit.SECONDS))
    }

    @Test
    fun `extra time granted for today lengthens what is left`() {
        val quota: Application = app("quota")
        usedToday["quota"] = 30 * 60
        assertEquals(KillReason.Quota, manager.startApp("quota", quota).orNull())
        // The grant is stamped with the fixed instant in seconds, so it counts for today and the
        // start is allowed again despite 30 minutes used.
        quota.extraTime = ExtraTime(TimeUnit.MILLISECONDS.toSeconds(now), 20)
        assertFalse(manager.startApp("quota", quota).isPresent)
    }

    @Test
    fun `usage is accounted and handed to the reporter`() {
        manager.resume()
        manager.acquireApp("free", app("free"))
        Thread.sleep(300)
        manager.releaseApp("free")
        // The app ran for the 300 ms sleep, so at least 300 ms must be reported; the 3000 ms upper
        // bound leaves room for a slow run.
        val (uid, used) = reports.poll(2, TimeUnit.SECONDS)!!
        assertEquals("free", uid)
        assertTrue(used in 300L..3000L)
    }

    @Test
    fun `the clock takes the NTP server's time, and the system time without an answer`() {
        val offset = TimeUnit.HOURS.toMillis(2)
        val server = NtpServer(0, offset).start()
        try {
            System.setProperty("garvivel.ntp.host", "127.0.0.1")
            System.setProperty("garvivel.ntp.port", server.port.toString())
            val clock = ServerClock()
            // Polls up to 50 times, 100 ms apart, until the clock's time sits within one second of
            // system time plus the two-hour offset.
            for (i in 1..50) if (abs(clock.now() - System.currentTimeMillis() - offset) > 1000) Thread.sleep(100)
            assertTrue(abs(clock.now() - System.currentTimeMillis() - offset) < 1000)
        } finally {
            server.stop()
        }
        // Nothing answers on port 1, so a new clock falls back to the system time.
        System.setProperty("garvivel.ntp.port", "1")
        assertTrue(abs(ServerClock().now() - System.currentTimeMillis()) < 1000)
        System.clearProperty("garvivel.ntp.host")
        System.clearProperty("garvivel.ntp.port")
    }
}
