/*
 * As a data class, its equality and hashing cover both fields; toString gives for example Web/web,
 * and compareToKey sorts by type ordinal first, so every Info key precedes every Web key.
 */
package com.garvivel.data.model

/**
 * Names one object of a profile's settings by its kind and identifier.
 */
data class ItemKey(val type: ItemType, val identifier: String) {
    override fun toString(): String = "$type/$identifier"

    /** orders keys by type, then identifier */
    fun compareToKey(other: ItemKey): Int =
        compareValuesBy(this, other, { it.type }, { it.identifier })

    companion object {
        @JvmField
        val PROFILE_SETTINGS = ItemKey(ItemType.Info, "info")

        @JvmField
        val WEB_FILTER = ItemKey(ItemType.Web, "web")
    }
}
