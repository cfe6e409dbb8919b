/*
 * Describes one application's rules; isDenied is the negation of isAllowed, and extraTimePeriod is
 * null whenever no extra time is set.
 */
package com.garvivel.kill

import com.garvivel.core.rules.app.ExtraTime

/**
 * The rules of one managed application: whether it may run at all, its time settings and the
 * extra time granted to it.
 */
interface AppInfo {
    val isAllowed: Boolean
    var timeSettings: TimeSettings?
    var extraTime: ExtraTime?

    fun isDenied(): Boolean = !isAllowed

    fun extraTimePeriod(): ExtraTime.Period? = extraTime?.period()
}
