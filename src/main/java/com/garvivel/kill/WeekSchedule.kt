/*
 * Finds the running or next occurrence of weekly time ranges, counted in minutes from Sunday 00:00
 * across a 10080-minute week. nextOccurrence turns the current time into a week minute, asks
 * findSlotAfter for the slot that is running or comes next, then moves a calendar to that slot's
 * start. Slot starts below 0 or at 10080 and above stand for the previous or next week. A range
 * ending at the week's end joins a range starting at minute 0 into one stretch.
 */
package com.garvivel.kill

import com.garvivel.schedule.Days
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 *  A weekly schedule of time ranges, expressed in minutes from the start of the week.
 */
class WeekSchedule(ranges: Iterable<TimeRange>) {
    private val ranges: List<TimeRange> = ranges.toList()

    fun nextOccurrence(now: Long, zone: TimeZone?, allowInProgress: Boolean): Occurrence {
        // No ranges yields NEVER and a single full-week range yields ALWAYS. findSlotAfter's
        // assertion relies on both cases being handled here.
        if (ranges.isEmpty()) return Occurrence.NEVER
        if (isFullWeek()) return Occurrence.ALWAYS

        val c = GregorianCalendar(zone ?: TimeZone.getDefault())

        // Fixing Sunday as the first day keeps set(DAY_OF_WEEK) below inside the Sunday-started
        // week, whatever the locale.
        c.firstDayOfWeek = Calendar.SUNDAY
        c.timeInMillis = now

        c[Calendar.SECOND] = 0
        c[Calendar.MILLISECOND] = 0

        val dayIndex = Days.dayOf(c).day
        val hour = c[Calendar.HOUR_OF_DAY]
        val minutes = c[Calendar.MINUTE]

        // For example, day index 2 at 09:30 gives 1440 + 570 = 2010.
        val nowMinutes = (dayIndex-1) * 1440 + (hour * 60 + minutes)
        assert(nowMinutes < 10080)

        val slot = findSlotAfter(nowMinutes)

        if (slot.start == nowMinutes) {
            // fast path, just offset
            return Occurrence(now, TimeUnit.MINUTES.toMillis(slot.length.toLong()))
        }

        assert(c.firstDayOfWeek == Calendar.SUNDAY)
        val targetOffset: Int
        val dayOffset: Int

        // A negative start is a range that is already running and began in the previous week, so
        // the calendar steps back one week. For example, -60 gives targetOffset 10020 and day 7,
        // which is Saturday 23:00.
        if (slot.start < 0) {
            targetOffset = slot.start + 10080
            dayOffset = targetOffset / 1440 + 1
            c.add(Calendar.WEEK_OF_YEAR, -1)
        } else if (slot.start >= 10080) {
            targetOffset = slot.start - 10080
            dayOffset = targetOffset / 1440 + 1 // offset 0 maps to Sunday
            c.add(Calendar.WEEK_OF_YEAR, 1)
        } else {
            targetOffset = slot.start
            dayOffset = targetOffset/1440 + 1 // offset 0 maps to sunday
        }

        c.set(Calendar.DAY_OF_WEEK, dayOffset)

        // An offset of 2010 gives 570 minutes into the day, which is 9 hours and 30 minutes.
        var targetMinutes = targetOffset % 1440
        var targetHours = targetMinutes / 60
        targetMinutes -= targetHours * 60

        c[Calendar.MINUTE] = targetMinutes
        c[Calendar.HOUR_OF_DAY] = targetHours

        return Occurrence(c.timeInMillis, TimeUnit.MINUTES.toMillis(slot.length.toLong()))
    }

    private fun isFullWeek(): Boolean =
        ranges.size == 1 && ranges[0].duration() == 10080

    /**
     * Joins a range ending at the week's end with a first range that starts at 0. Ends of 10080
     * and 120 give 10200.
     */
    private fun adjustedEndTimestamp(range: TimeRange): Int =
        if (range.end == 10080 && ranges[0].start == 0)
            ranges[0].end + 10080
        else
            range.end

    private fun lastRange(): TimeRange {
        assert(ranges.isNotEmpty())
        return ranges.last()
    }

    /**
     * Wraps across the end of the week, so going from 10000 to 60 gives 140.
     */
    private fun minutesUntil(start: Int, end: Int): Int {
        var minutes = end - start
        if (minutes < 0) {
            minutes += 10080
        }
        return minutes
    }

    private fun findSlotAfter(time: Int): Slot {
        assert(ranges.isNotEmpty() && !isFullWeek())
        // Once the last range has ended, the next slot is the first range shifted one week ahead.
        if (lastRange().end <= time) {
            val first = ranges[0]
            return Slot(first.start + 10080, first.duration())
        }

        // Ranges are scanned in list order, so the first range that starts later or is still
        // running at time wins.
        ranges.forEach {
            if (it.start > time) {
                return Slot(it.start, minutesUntil(it.start, adjustedEndTimestamp(it)))
            }
            if (it.end > time) {
                // With ranges 9600..10080 and 0..120 at time 60, the start becomes -480 and the
                // length 600.
                val start = if (it.start == 0 && ranges.last().end == 10080) ranges.last().start - 10080 else it.start
                return Slot(start, minutesUntil(start, adjustedEndTimestamp(it)))
            }
        }

        throw AssertionError("fast path should have already handle this case")
    }

    private fun findSlotBefore(time: Int): Slot {
        assert(ranges.isNotEmpty() && !isFullWeek())

        val lastEnd = lastRange().end

        if (lastEnd <= time) {
            return Slot(lastEnd, minutesUntil(lastEnd, ranges[0].start))
        }

        var last = lastEnd - 10080

        ranges.forEach {
            if (it.start > time) {
                return Slot(last, minutesUntil(last, it.start))
            }
            if (it.end > time) {
                val end = adjustedEndTimestamp(it)
                val fixedEnd = when {
                    end < 0 -> end + 10080
                    end > 10080 -> end - 10080
                    else -> end
                }
                return Slot(end, minutesUntil(end, findSlotAfter(fixedEnd).start))
            }
            last = it.end
        }

        throw AssertionError("fast path should have already handle this case")
    }
}

/**
 * A stretch of the week in minutes from Sunday 00:00; the start may lie outside the week.
 */
private class Slot(val start: Int, val length: Int)
