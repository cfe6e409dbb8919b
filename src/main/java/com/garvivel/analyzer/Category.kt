/*
 * Besides the four categories, the companion gives Java the count twice, as size and COUNT, and a
 * lookup by ordinal through OrdinalLookup that may return null.
 */
package com.garvivel.analyzer

/**
 * Content categories of the dictionaries. The ordinal is the category index stored in the
 * dictionary files, so the order is part of their format.
 */
enum class Category {
    Porn,
    Violence,
    Drug,
    Casino;

    companion object {
        @JvmField val size = entries.size
        @JvmField val COUNT = size

        @JvmStatic
        fun fromOrdinal(ordinal: Int): Category? = OrdinalLookup.fromOrdinal(ordinal)
    }
}
