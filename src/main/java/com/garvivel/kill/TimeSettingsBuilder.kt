/*
 * Holds the enable flags plus quotas and slots, starting with both flags on. build hands them to
 * TimeSettings, which copies the quotas and slots, so each built result is detached from the
 * builder.
 */
package com.garvivel.kill

import com.garvivel.schedule.DayQuotas

class TimeSettingsBuilder private constructor(
    var quotasEnabled: Boolean,
    private val quotas: DayQuotas,
    var slotsEnabled: Boolean,
    private val slots: DefaultTimeSlots
) {
    constructor() : this(true, DayQuotas(), true, DefaultTimeSlots())

    constructor(quotas: DayQuotas, slots: TimeSlots) : this(true, quotas, true, DefaultTimeSlots(slots))

    fun build(): TimeSettings {
        return TimeSettings(quotasEnabled, quotas, slotsEnabled, slots)
    }
}
