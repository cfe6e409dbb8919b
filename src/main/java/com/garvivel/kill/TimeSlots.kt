/*
 * Stores a week as a BitSet with one bit per hour (168), where a set bit marks a slot hour. It can
 * be built empty, copied, or read from bytes; it compares by its bits and iterates as TimeRange
 * runs.
 */
package com.garvivel.kill

import java.util.BitSet
import java.nio.ByteBuffer

open class TimeSlots : Iterable<TimeRange> {
    @JvmField
    val bits: BitSet

    @JvmOverloads
    constructor() {
        bits = BitSet(24 * 7)
    }

    constructor(base: TimeSlots) {
        try {
            bits = base.bits.clone() as BitSet
        } catch (e: CloneNotSupportedException) {
            throw InternalError("BitSet is supposed to be clonable")
        }
    }

    private constructor(bs: ByteArray?) {
        // A null input leaves every hour clear.
        bits = if (bs != null) BitSet.valueOf(bs) else BitSet(24 * 7)
    }

    constructor(buffer: ByteBuffer?) {
        bits = if (buffer != null) BitSet.valueOf(buffer) else BitSet(24 * 7)
    }

    override fun hashCode(): Int {
        return bits.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is TimeSlots) {
            return false
        }
        return other.bits == bits
    }

    override fun toString(): String {
        val builder = StringBuilder("TimeSlots : {\n")
        for (r in this) {
            builder.append(r).append("\n")
        }
        builder.append("}\n")
        return builder.toString()
    }

    /**
     * These bytes are in the form BitSet.valueOf reads back in the byte-array and ByteBuffer
     * constructors.
     */
    fun toByteArray(): ByteArray {
        return bits.toByteArray()
    }

    override fun iterator(): MutableIterator<TimeRange> {
        return TimeSlotIterator(this)
    }

    companion object {
        /**
         * A shared instance; the no-argument TimeSettings constructor uses it directly.
         */
        @JvmField
        val DEFAULT = TimeSlots()
    }
}
