/*
 * Holds a year, month and day with value equality, read from and printed as yyyy-MM-dd; the fields
 * are never checked, so an impossible date fails only when toLocalDate builds it.
 */
package com.garvivel.clock

import com.google.common.base.Objects
import java.util.Locale

class CalendarDate(val year: Int, val month: Int, val day: Int) {

    companion object {
        @Suppress("unused")
        val START = CalendarDate(2001, 1, 1)

        /**
         * Reads a `yyyy-MM-dd` date; null or blank text gives null.
         */
        @JvmStatic
        fun parse(text: String?): CalendarDate? {
            if (text.isNullOrBlank()) return null
            // Malformed or impossible text makes LocalDate.parse throw DateTimeParseException
            // instead of returning null.
            val date = java.time.LocalDate.parse(text.trim())
            return CalendarDate(date.year, date.monthValue, date.dayOfMonth)
        }
    }

    fun toLocalDate(): java.time.LocalDate = java.time.LocalDate.of(year, month, day)

    override fun hashCode(): Int {
        return Objects.hashCode(year, month, day)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }

        return if (other is CalendarDate) {
            other.year == year && other.month == month && other.day == day
        } else false

    }

    override fun toString(): String {
        // Locale.ROOT keeps the digits ASCII; for example, 2001, 1, 1 prints as 2001-01-01.
        return String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day)
    }

}
