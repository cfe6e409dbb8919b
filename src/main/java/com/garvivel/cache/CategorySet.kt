/*
 * Holds ListCategory values as an enum bit set, built empty, from a raw bit mask, or from listed
 * categories.
 */
package com.garvivel.cache

import com.garvivel.core.clock.EnumBitSet

class CategorySet : EnumBitSet<ListCategory> {
    constructor() : super(ListCategory::class.java)

    constructor(bits: Int) : super(ListCategory::class.java, bits)

    constructor(vararg categories: ListCategory) : super(ListCategory::class.java) {
        for (itemDefinition in categories) {
            add(itemDefinition)
        }
    }
}
