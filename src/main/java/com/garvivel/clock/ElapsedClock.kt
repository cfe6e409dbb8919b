/*
 * Integer division truncates, so 1,999,999 ns gives 1 ms; the values mean something only as
 * differences.
 */
package com.garvivel.clock

/**
 * Monotonic milliseconds, for measuring time that passes whatever the wall clock does.
 */
object ElapsedClock {
    @JvmStatic
    fun elapsedMillis(): Long = System.nanoTime() / 1_000_000

    /** the same time base as [elapsedMillis] */
    @JvmStatic
    fun now(): Long = elapsedMillis()
}
