/*
 * Tests whether a uid string begins with the fixed category prefix.
 */
package com.garvivel.clock

object CategoryUids {
    private const val CATEGORY_UID_PREFIX = "com.garvivel.category."

    @JvmStatic
    fun isCategoryUid(uid : String) : Boolean {
        return uid.startsWith(CATEGORY_UID_PREFIX)
    }
}
