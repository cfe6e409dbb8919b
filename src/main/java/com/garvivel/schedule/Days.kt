/*
 * Maps Calendar DAY_OF_WEEK values 1 (Sunday) to 7 (Saturday) onto Weekday by position, so
 * Weekday's first constant lines up with Sunday; any other value throws.
 */
package com.garvivel.schedule

import java.util.Calendar

object Days {
    @JvmStatic
    fun dayOf(calendar: Calendar): Weekday {
        return dayOfIndex(calendar[Calendar.DAY_OF_WEEK])
    }

    @JvmStatic
    fun dayOfIndex(i: Int): Weekday {
        if (i in 1..Calendar.SATURDAY) {
            return Weekday.values()[i - 1]
        }
        throw IndexOutOfBoundsException("$i is not a valid calendar day")
    }
}
