/*
 * Wraps a private EnumSet that only grows, since nothing here removes a member; addAll copies
 * another set's members in.
 */
package com.garvivel.core.clock

import java.util.EnumSet

/**
 * A mutable set of the constants of one enum.
 */
open class EnumSetBase<E : Enum<E>>(type: Class<E>) {
    private val members: EnumSet<E> = EnumSet.noneOf(type)

    fun add(e: E) {
        members.add(e)
    }

    fun addAll(other: EnumSetBase<E>) {
        members.addAll(other.members)
    }

    fun contains(e: E): Boolean = e in members

    fun isEmpty(): Boolean = members.isEmpty()

    /**
     * An empty other gives false.
     */
    fun containsAny(other: EnumSetBase<E>): Boolean = other.members.any { it in members }

    /**
     * Whether any of the given constants, of this enum or another, shares its name with a member.
     */
    fun intersects(others: Collection<Enum<*>>): Boolean = others.any { o -> members.any { it.name == o.name } }
}
