/*
 * Works out the next restriction for a policy at a given moment. It picks whichever comes first:
 * an outright deny, the next restricted slot from a weekly schedule, or the point where the daily
 * quota runs out. Extra time that is running now moves the evaluation point to its end and is
 * added back, so results count from now. The schedule is built lazily from the policy's time
 * settings and kept until the policy is reassigned.
 */
package com.garvivel.kill

import com.garvivel.schedule.Weekday
import com.garvivel.schedule.Days
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

open class RestrictionChecker<P : AppInfo>(policy: P?) {
    var policy: P? = policy
        set(value) {
            field = value
            // Dropping the cache makes the next call rebuild the schedule from the new policy;
            // nothing else rebuilds it.
            cache = null
        }
    private var cache: WeekSchedule? = null

    fun computeRestriction(now: Calendar, seconds: Int): Restriction? {
        val policy = policy ?: return null
        // startDiff is how long the extra-time period still runs past now, or 0 when there is none
        // or now lies outside it; for example, now 10:00 with the period ending 10:15 gives
        // 900000.
        val startDiff: Long = policy.extraTimePeriod()?.let { range ->
            val t = now.timeInMillis
            if (range.contains(t)) range.end() - t else 0
        } ?: 0

        var currentTime = now
        if (startDiff > 0) {
            // The Calendar is cloned so the caller's is not moved; all later schedule and quota
            // checks use this shifted time.
            currentTime = now.clone() as Calendar
            currentTime.timeInMillis = now.timeInMillis + startDiff
        }
        var reason = if (policy.isDenied()) KillReason.Deny else KillReason.TimeRange
        val timeInMillis = currentTime.timeInMillis
        val timeZone: TimeZone = currentTime.timeZone
        val occurrence: Occurrence
        occurrence = if (policy.isDenied()) {
            Occurrence.ALWAYS
        } else {
            val settings = policy.timeSettings ?: TimeSettings.DEFAULT
            if (!settings.isSlotsRestricted) {
                Occurrence.NEVER
            } else {
                if (cache == null) {
                    cache = settings.scheduleOf()
                }
                cache!!.nextOccurrence(timeInMillis, timeZone, true)
            }
        }
        // Frame length from now is the schedule time minus the shifted time plus startDiff. For
        // example, 15 minutes of extra time and a slot starting 60 minutes from now give 60 - 15 +
        // 15 = 60 minutes. Long.MAX_VALUE stays as no upcoming slot, and a time of 0 becomes -1.
        val lengthOfFrame: Long = if (occurrence.time == Long.MAX_VALUE)
            Long.MAX_VALUE
        else if (occurrence.time == 0L)
            -1
        else
            occurrence.time - timeInMillis + startDiff
        var remaining: Long = lengthOfFrame

        // At or below zero the restriction is already in force, so only the remaining extra time,
        // if any, delays it.
        if (remaining <= 0) {
            if (startDiff > 0) {
                remaining = startDiff
            }
        } else {
            val settings = policy.timeSettings ?: TimeSettings.DEFAULT
            if (settings.isQuotaExhausted) {
                val additionalTime: Long? = settings.let { settings: TimeSettings ->
                    var dayOfWeek: Int = currentTime.get(Calendar.DAY_OF_WEEK)
                    // Days run from 3 AM to 3 AM, so hours before 3 belong to the previous
                    // weekday, and Sunday (1) wraps to Saturday.
                    if (currentTime.get(Calendar.HOUR_OF_DAY) < 3) {
                        dayOfWeek = if (dayOfWeek > 1) dayOfWeek - 1 else Calendar.SATURDAY
                    }
                    val today: Weekday = Days.dayOfIndex(dayOfWeek)
                    run {
                        // Add quota from today.

                        var quotaToday = TimeUnit.MINUTES.toMillis(settings.getQuota(today).toLong())
                        if (quotaToday > 0) {
                            // Subtract the time already used.
                            if (seconds > 0) {
                                quotaToday -= Math.min(quotaToday, TimeUnit.SECONDS.toMillis(seconds.toLong()))
                            }

                            // Test for valid window today.
                            val endOfDay = currentTime.clone() as Calendar
                            endOfDay[Calendar.MINUTE] = 0
                            endOfDay[Calendar.SECOND] = 0
                            endOfDay[Calendar.MILLISECOND] = 0
                            if (endOfDay[Calendar.HOUR_OF_DAY] >= 3) {
                                // The day ends at 3 AM of the next calendar date
                                endOfDay.add(Calendar.DATE, 1)
                            }
                            endOfDay[Calendar.HOUR_OF_DAY] = 3

                            // The leftover quota runs out before the day ends.
                            if (quotaToday < endOfDay.timeInMillis - currentTime.timeInMillis) {
                                return@let quotaToday
                            }
                        }
                    }
                    // This point is reached when today has no quota or its leftover outlasts the
                    // day; the next six weekdays are then searched in order.
                    var day: Weekday = today.next()

                    run {
                        var dayDiff = 1
                        while (dayDiff <= 6) {
                            val quota = TimeUnit.MINUTES.toMillis(settings.getQuota(day).toLong())
                            if (quota > 0) {
                                val timecursor = currentTime.clone() as Calendar
                                timecursor[Calendar.MINUTE] = 0
                                timecursor[Calendar.SECOND] = 0
                                timecursor[Calendar.MILLISECOND] = 0
                                if (timecursor[Calendar.HOUR_OF_DAY] < 3) {
                                    // Before 3 AM still belongs to the previous day
                                    timecursor.add(Calendar.DATE, -1)
                                }
                                timecursor[Calendar.HOUR_OF_DAY] = 3
                                timecursor.add(Calendar.DATE, dayDiff)
                                // The result is the time until the 3 AM start of the first later
                                // day with quota, plus that quota. For example, Monday 20:00 with
                                // 0 on Tuesday and 60 minutes on Wednesday gives 31 hours to
                                // Wednesday 3:00, plus 1 hour.
                                return@let timecursor.timeInMillis - currentTime.timeInMillis + quota
                            }
                            day = day.next()
                            dayDiff++
                        }
                    }
                    null
                }
                // additionalTime counts from the shifted time, so startDiff is added back; the
                // quota replaces the frame only when it ends strictly earlier.
                if (additionalTime != null && additionalTime + startDiff < remaining) {
                    reason = KillReason.Quota
                    remaining = additionalTime + startDiff
                }
            }
        }
        val rangeDurationMillis: Long? = if (reason == KillReason.TimeRange) occurrence.duration else null

        // Neither slots nor quota limit the policy here, so no restriction is returned.
        if (remaining == Long.MAX_VALUE) {
            return null
        }
        return Restriction(remaining, reason, startDiff, now.timeInMillis + remaining, rangeDurationMillis)
    }
}
