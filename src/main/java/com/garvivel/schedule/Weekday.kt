/*
 * day shifts the ordinal by one, so SUNDAY, ordinal 0, is 1 and SATURDAY is 7; next wraps with
 * modulo 7, so SATURDAY gives (6 + 1) % 7 = 0, which is SUNDAY.
 */
package com.garvivel.schedule

/**
 * The days of the week, Sunday first: the ordinal indexes the daily quotas of a week.
 */
enum class Weekday {
    SUNDAY,
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY;

    /** the Calendar.DAY_OF_WEEK number of the day, Sunday being 1 */
    val day: Int
        get() = ordinal + 1

    /** the day after, Sunday after Saturday */
    fun next(): Weekday = values()[(ordinal + 1) % 7]
}
