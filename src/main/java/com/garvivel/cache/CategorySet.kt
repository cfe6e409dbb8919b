package com.garvivel.cache

import com.garvivel.core.clock.EnumBitSet

class CategorySet : EnumBitSet<ItemDefinition> {
    constructor() : super(ItemDefinition::class.java)

    /**
     * Builds the set from a raw bit mask, such as the value returned by matchUrl.
     */
    constructor(bits: Int) : super(ItemDefinition::class.java, bits)

    constructor(vararg categories: ItemDefinition) : super(ItemDefinition::class.java) {
        for (itemDefinition in categories) {
            add(itemDefinition)
        }
    }
}
