/*
 * Represents a named callback due at a fixed point on the elapsed-time clock, ordered by that
 * point.
 */
package com.garvivel.cache.policy

import com.garvivel.clock.ElapsedClock

/**
 * Describes an action that has to be performed at a certain moment in the time line
 */
abstract class TimedAction protected constructor(private val mActionName: String, delay: Long) :
    Comparable<TimedAction> {
    private val actionTime: Long

    init {
        // The due time is fixed at creation: created at 1,000 with delay 500, it is due at 1,500.
        this.actionTime = ElapsedClock.elapsedMillis() + delay
    }

    abstract fun run()

    fun remainingMillis(): Long {
        val now = ElapsedClock.elapsedMillis()
        // Negative once overdue: at 1,700 the action above returns -200.
        return actionTime - now
    }

    override fun toString(): String {
        return "TimedAction" +
                " {" +
                "name=" + mActionName +
                ", actionTime=" + actionTime +
                ", beforeAction=" + this.remainingMillis() +
                "}"
    }

    /**
     * Earlier due times sort first, and equal due times compare as 0.
     */
    override fun compareTo(other: TimedAction): Int {
        if (this.actionTime < other.actionTime) return -1
        else if (this.actionTime > other.actionTime) return 1
        return 0
    }
}
