/*
 * One Int holds the membership, so the enum may have at most 32 constants; members rebuilds a list
 * in declaration order by testing each constant.
 */
package com.garvivel.core.clock

/**
 * A set of the constants of one enum held as a bit mask: bit i is the constant of ordinal i.
 */
open class EnumBitSet<E : Enum<E>>(private val type: Class<E>, private var bits: Int) {

    constructor(type: Class<E>) : this(type, 0)

    fun add(e: E) {
        // Adding ordinals 0 and 2 gives the bits 0b101, which is 5.
        bits = bits or (1 shl e.ordinal)
    }

    fun contains(e: E): Boolean = bits and (1 shl e.ordinal) != 0

    fun containsAny(other: EnumBitSet<E>): Boolean = bits and other.bits != 0

    /** Whether any constant is in the set. */
    val isValid: Boolean
        get() = bits != 0

    fun members(): Collection<E> = type.enumConstants.filter { contains(it) }
}
