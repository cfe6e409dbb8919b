/*
 * Holds a start and a length; NEVER starts at Long.MAX_VALUE and lasts 0, while ALWAYS starts at 0
 * and lasts Long.MAX_VALUE.
 */
package com.garvivel.kill

/**
 * When a restricted time range next begins (epoch milliseconds) and how long it lasts.
 */
class Occurrence(val time: Long, val duration: Long) {
    companion object {
        /** no range ever begins */
        @JvmField
        val NEVER = Occurrence(Long.MAX_VALUE, 0)

        /** a range is in force already */
        @JvmField
        val ALWAYS = Occurrence(0, Long.MAX_VALUE)
    }
}
