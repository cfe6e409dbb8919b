/*
 * Holds a span of minutes within a week, checked at construction to lie within 0 to 10080 with
 * start not after end. Ranges sort by start only and print as weekday plus clock time.
 */
package com.garvivel.kill

import com.google.common.base.Objects
import com.garvivel.schedule.Days

class TimeRange(@JvmField val start: Int, @JvmField val end: Int) : Comparable<TimeRange> {
    init {
        if (start > end) {
            throw IllegalArgumentException("end time must be greater than start time")
        }
        if (start < 0 || start >= 24 * 60 * 7 || end < 0 || end > 24 * 60 * 7) {
            throw IllegalArgumentException("end time must be greater than start time and both must be less than 10080")
        }
    }

    fun duration(): Int {
        return end - start
    }

    override fun hashCode(): Int {
        return Objects.hashCode(start, end)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is TimeRange) {
            return false
        }
        return if (start == other.start && end == other.end) {
            true
        } else false
    }

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("[")
        appendTime(builder, start)
        builder.append("; ")
        appendTime(builder, end)
        builder.append("[")
        return builder.toString()
    }

    override fun compareTo(other: TimeRange): Int {
        return start - other.start
    }

    companion object {
        private fun appendTime(builder: StringBuilder, i: Int) {
            // Minutes map to a Calendar-style day index from 1 to 7 and then to a clock time; for
            // example, 1500 gives index 2 and 1:00. An end of 10080 wraps to index 1 at 0:00.
            val dayOfWeek = 1 + (i / 60 / 24) % 7
            builder.append(Days.dayOfIndex(dayOfWeek)).append(' ')
            val j = i % (24 * 60)
            builder.append(j / 60).append(":")
            val m = j % 60
            if (m < 10) {
                builder.append('0')
            }
            builder.append(m)
        }
    }
}
