/*
 * Builds a week schedule from settings. Disabled slots yield one shared empty schedule.
 */
package com.garvivel.kill

private val EMPTY = WeekSchedule(emptyList<TimeRange>())

fun TimeSettings.scheduleOf(): WeekSchedule =
    if (slotsEnabled) WeekSchedule(slots) else EMPTY
