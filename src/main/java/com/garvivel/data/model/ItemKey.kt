package com.garvivel.data.model

/**
 * Names one object of a profile's settings by its kind and identifier.
 */
data class ItemKey(val type: ItemType, val identifier: String) {
    override fun toString(): String = "$type/$identifier"

    companion object {
        @JvmField
        val PROFILE_SETTINGS = ItemKey(ItemType.Info, "info")

        @JvmField
        val WEB_FILTER = ItemKey(ItemType.Web, "web")
    }
}
