package com.garvivel.analyzer

import com.garvivel.cache.ListCategory
import com.garvivel.core.clock.EnumSetBase

class CategorySet : EnumSetBase<Category> {
    constructor() : super(Category::class.java)
    constructor(vararg categories: Category) : this() {
        for (c in categories) add(c)
    }

    /**
     * Matches on any shared member, on any default category present in the given set, or on a
     * cross mapping such as Porn with AdultGame.
     */
    fun matchesCategories(categories: com.garvivel.cache.CategorySet): Boolean {
        if (intersects(categories.members())) return true
        if (categories.containsAny(defaultCategories)) return true

        if (contains(Category.Porn) && categories.contains(ListCategory.AdultGame)) return true
        if (contains(Category.Drug) && categories.contains(ListCategory.Alcool)) return true
        if (contains(Category.Casino) && categories.contains(ListCategory.OnlineGame)) return true
        return false
    }

    /** Whether no category is in the set, so that nothing stands against a page. */
    fun isAllowed(): Boolean = isEmpty()

    /** The categories a page is checked against when nothing else is said: all of them. */
    fun loadDefaults() {
        Category.entries.forEach { add(it) }
    }

    companion object Constants {
        /**
         * Any of these in the other set is a match, whatever this set contains.
         */
        private val defaultCategories = com.garvivel.cache.CategorySet(
                *arrayOf(ListCategory.Shopping,
                        ListCategory.Medicine, ListCategory.Fileshare,
                        ListCategory.Pest,
                        ListCategory.Null))
    }
}
