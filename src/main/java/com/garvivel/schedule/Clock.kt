/*
 * A single call, now, that code can take from any Clock instead of reading the system time itself.
 */
package com.garvivel.schedule

/**
 * The time the service goes by, in milliseconds since the epoch.
 */
interface Clock {
    fun now(): Long
}
