/*
 * Pairs an enabled flag with a countdown that starts when the object is built. Built with 10
 * seconds and read 4 seconds later, remaining is about 6 seconds; after 10 seconds it stays 0.
 */
package com.garvivel.app.profile

import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds

class ExpiringValue(val isEnabled: Boolean, duration: Duration) {
    // The deadline is fixed at construction on the monotonic nanoTime clock, so changes to the
    // wall clock do not move it.
    private val deadline = System.nanoTime() + duration.inWholeNanoseconds

    /**
     * Once the deadline has passed, the remaining time is clamped to zero and is never negative.
     */
    val remaining: Duration
        get() {
            val remaining = deadline - System.nanoTime()
            return if (remaining > 0) remaining.nanoseconds else 0.seconds
        }
}
