/*
 * period turns seconds into milliseconds and adds count minutes: seconds 1000 and count 5 give
 * 1,000,000 up to 1,300,000 ms, with the end excluded by contains.
 */
package com.garvivel.core.rules.app

import java.util.concurrent.TimeUnit

/**
 * Extra time granted to an application: from [seconds] (epoch seconds) for [count] minutes.
 */
data class ExtraTime(val seconds: Long, val count: Int) {

    /** the granted window, in epoch milliseconds */
    class Period(private val start: Long, private val end: Long) {
        fun contains(millis: Long): Boolean = millis in start until end

        fun end(): Long = end
    }

    fun period(): Period {
        val start = TimeUnit.SECONDS.toMillis(seconds)
        return Period(start, start + TimeUnit.MINUTES.toMillis(count.toLong()))
    }
}
