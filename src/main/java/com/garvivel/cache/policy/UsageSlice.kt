/*
 * The duration can be read only through usedMillis(); empty() gives a zero start and a zero
 * duration.
 */
package com.garvivel.cache.policy

/**
 * A stretch of an application's run: when it started and how long it ran, in milliseconds.
 */
class UsageSlice(val startMillis: Long, private val usedMillis: Long) {
    fun usedMillis(): Long = usedMillis

    companion object {
        fun empty() = UsageSlice(0, 0)
    }
}
